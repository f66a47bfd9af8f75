/*
 * Provides Akka Streams stages for a websocket tunnel: a UTF-8 decoder that holds back a character
 * split across chunks, a string encoder, a byte-count limiter, and stages that make streamed
 * websocket messages strict. The size-capping toStrict passes each streamed body through the
 * limiter, then hands it to the timeout-only toStrict.
 */
package com.dorviza.webcenter.wstunnel.impl

import java.io.IOException

import akka.NotUsed
import akka.http.scaladsl.model.ws.{BinaryMessage, Message, TextMessage}
import akka.http.scaladsl.util.FastFuture.successful
import akka.stream.{Attributes, Materializer, OverflowStrategy}
import akka.stream.scaladsl.Flow
import akka.util.ByteString
import org.slf4j.LoggerFactory

import scala.concurrent.duration.FiniteDuration

object UtilFlows {
  private val eskoLog = LoggerFactory.getLogger(this.getClass)

  private val extMask: Byte = 0x80.toByte
  private val byte2Mask: Byte = 0xC0.toByte
  private val byte3Mask: Byte = 0xE0.toByte
  private val byte4Mask: Byte = 0xF0.toByte
  private val byte5Mask: Byte = 0xF8.toByte
  private val byte6Mask: Byte = 0xFC.toByte

  /**
   * Ordered from the longest mask down, so the first match gives a lead byte's full length: 0xE2
   * fails the 6, 5 and 4 byte masks and matches 3.
   */
  private val lookup = Seq((byte6Mask, 6), (byte5Mask, 5), (byte4Mask, 4), (byte3Mask, 3), (byte2Mask, 2))

  val utf8Decode: Flow[ByteString, String, NotUsed] = Flow[ByteString].
    scan((ByteString.empty, ByteString.empty)) {
      case ((carry, _), bs) =>
        if (carry.size > 100) throw new IllegalStateException("UTF8 char cannot be larger than 6 bytes")
        val concat = carry ++ bs
        // Do an reverse search for the starting byte of the last utf8 char
        val lastStart = concat.lastIndexWhere { b =>
          (b & extMask) == 0 || (b & byte2Mask) == byte2Mask
        }

        // No ASCII or lead byte was found, so everything is carried into the next chunk.
        if (lastStart == -1) {
          (concat, ByteString.empty)
        } else {
          if ((concat(lastStart) & extMask) == 0) {
            (ByteString.empty, concat)
          } else {
            val bytes = lookup.find {
              case (mask, _) =>
                (concat(lastStart) & mask) == mask
            }.get._2

            // Example: a chunk ending in 0xE2 0x82 puts lastStart two bytes from the end, so
            // lastStart + 3 overshoots the size and those two bytes are carried.
            if (lastStart + bytes == concat.size) {
              (ByteString.empty, concat)
            } else {
              val (emit, retain) = concat.splitAt(lastStart)
              (retain, emit)
            }
          }

        }
    }.collect {
    case (_, bs) if !bs.isEmpty => bs.utf8String
  }

  def chunker(bytes: Int) = Flow[ByteString].via(new Chunker(bytes))

  val utf8Encode: Flow[String, ByteString, NotUsed] =
    Flow[String].collect {
      case s if !s.isEmpty => ByteString(s)
    }

  val messageEcho: Flow[Message, Message, NotUsed] = Flow[Message]

  def toStrict(timeout: FiniteDuration)(implicit mat: Materializer): Flow[Message, Message, NotUsed] =
    // Parallelism 1 makes messages strict one at a time, keeping their order.
    Flow[Message].mapAsync(1) {
      case bm: BinaryMessage.Strict => successful(bm)
      case tm: TextMessage.Strict => successful(tm)
      case bm: BinaryMessage.Streamed => bm.toStrict(timeout)
      case tm: TextMessage.Streamed => tm.toStrict(timeout)
    }

  def toStrict(timeout: FiniteDuration, maxBytes: Int)(implicit mat: Materializer): Flow[Message, Message, NotUsed] =
    Flow[Message].map {
      case bm: BinaryMessage.Strict =>
        bm
      case tm: TextMessage.Strict =>
        tm
      case bm: BinaryMessage.Streamed =>
        BinaryMessage.Streamed(bm.dataStream.via(streamSizeLimiter(maxBytes)))
      case tm: TextMessage.Streamed =>
        // Text is encoded to bytes for counting and decoded back, so the limit applies to UTF-8
        // byte length.
        TextMessage.Streamed(tm.textStream.via(utf8Encode).via(streamSizeLimiter(maxBytes)).via(utf8Decode))
    }.via(toStrict(timeout))

  def streamSizeLimiter(size: Int): Flow[ByteString, ByteString, NotUsed] = {
    size match {
      case -1 => Flow[ByteString]
      case _ =>
        // Other negative sizes and zero become a limit of 1. A running total that reaches the
        // limit fails the stream, so with a limit of 10, chunks of 4 and 6 bytes fail on the
        // second.
        val finalSize = Math.max(1, size).toLong
        Flow[ByteString].scan((0L, ByteString.empty)) {
          case ((counter, _), bs) =>
            (counter + bs.size, bs)
        }.collect {
          case t if !t._2.isEmpty => t
        }.map {
          case (counter, data) =>
            if (counter >= finalSize) {
              val msg = "message limit exceeded"
              eskoLog.error(msg)
              throw new IOException(msg)
            }
            eskoLog.trace("bytes {}", counter)
            data
        }
    }
  }

  def asyncBuffer[T](size: Int): Flow[T, T, NotUsed] = {
    // Half of size goes to the async boundary's input buffer and half to the backpressuring buffer
    // stage.
    val bufferSize = size / 2
    Flow[T]
      .async
      .addAttributes(Attributes.inputBuffer(initial = bufferSize, max = bufferSize))
      .buffer(bufferSize, OverflowStrategy.backpressure)
  }
}
