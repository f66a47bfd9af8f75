/*
 * Checks the stream helpers in UtilFlows, plus equality and serializability of topic ids, by
 * running each flow over a small finite source. Failures are asserted through Try around the
 * awaited result, since a failing stage fails the materialized future.
 */
package com.dorviza.webcenter.wstunnel

import java.io.{ByteArrayOutputStream, ObjectOutputStream}

import akka.http.scaladsl.model.ws.{BinaryMessage, TextMessage}
import akka.stream.scaladsl.{Sink, Source}
import akka.util.ByteString
import com.dorviza.cloud.utilscala.TestSupport._
import com.dorviza.webcenter.wstunnel.impl.UtilFlows
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._
import scala.util.Try

class WstunnelTest {
  /**
   * Collects every element the flow emits and waits for completion; a stage failure is rethrown by
   * `await`.
   */
  private def run[A, B](in: Seq[A], flow: akka.stream.scaladsl.Flow[A, B, _]): Seq[B] =
    await(Source(in.toList).via(flow).runWith(Sink.seq))

  @Test def websocketHelperFlows(): Unit = {
    val euro = ByteString("a€b")
    // the euro sign is cut in the middle; the decoder carries the partial character over
    assertEquals("a€b", run(Seq(euro.take(2), euro.drop(2)), UtilFlows.utf8Decode).mkString)
    // The empty string produces no element, only "x" is encoded.
    assertEquals(Seq(ByteString("x")), run(Seq("", "x"), UtilFlows.utf8Encode))
    // Output may be split at any point, so only the size bounds and the joined bytes are checked.
    val chunks = run(Seq(ByteString("ab"), ByteString("cdefghi")), UtilFlows.chunker(3))
    assertTrue(chunks.forall(c => c.nonEmpty && c.size <= 3))
    assertEquals(ByteString("abcdefghi"), chunks.reduce(_ ++ _))
    assertEquals(Seq(ByteString("ab"), ByteString("c")), run(Seq(ByteString("ab"), ByteString("c")), UtilFlows.streamSizeLimiter(10)))
    // 3 + 3 bytes exceed the 5-byte limit on the second element, failing the stream.
    assertTrue(Try(run(Seq(ByteString("abc"), ByteString("def")), UtilFlows.streamSizeLimiter(5))).isFailure)
    // The buffer must keep all 20 elements in order.
    assertEquals(1 to 20, run(1 to 20, UtilFlows.asyncBuffer[Int](4)))

    val streamed = BinaryMessage.Streamed(Source(List(ByteString("12"), ByteString("34"))))
    val text = TextMessage.Streamed(Source(List("he", "llo")))
    val strict = run(Seq(streamed, text), UtilFlows.toStrict(5.seconds))
    assertEquals(Seq(BinaryMessage.Strict(ByteString("1234")), TextMessage.Strict("hello")), strict)
    assertEquals(strict, run(strict, UtilFlows.messageEcho))
    // Six bytes exceed the 4-byte cap given to toStrict, so collecting fails.
    assertTrue(Try(run(Seq(BinaryMessage.Streamed(Source(List(ByteString("123456"))))), UtilFlows.toStrict(5.seconds, 4))).isFailure)
  }

  @Test def topicIdsByName(): Unit = {
    val id = WWSTopicId.apply("news")
    assertEquals(id, WWSTopicId.apply("news"))
    assertNotEquals(id, WWSTopicId.apply("sports"))
    // The id must serialize without throwing.
    new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(id)
    assertTrue(Try(ScalaObjectFunction.lookup[String, String]("no.such.Object")).isFailure)
  }
}
