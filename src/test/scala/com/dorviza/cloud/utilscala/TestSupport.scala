package com.dorviza.cloud.utilscala

import _root_.akka.actor.ActorSystem
import _root_.akka.http.scaladsl.Http
import _root_.akka.http.scaladsl.model.{HttpRequest, HttpResponse}
import _root_.akka.http.scaladsl.server.Route
import _root_.akka.stream.ActorMaterializer
import com.typesafe.config.ConfigFactory

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

/** One actor system for the tests, and local akka-http servers on loopback. */
object TestSupport {
  implicit lazy val system: ActorSystem = ActorSystem("test", ConfigFactory.parseString(
    """mdc-dispatcher {
      |  type = "com.dorviza.cloud.utilscala.logging.MDCPropagatingDispatcherConfigurator"
      |  executor = "thread-pool-executor"
      |}
      |com.dorviza.cloud.core.utilscala.proxy { host = "127.0.0.1", token = "test-token", srvid = "test-srv" }
      |""".stripMargin).withFallback(ConfigFactory.load()))
  implicit lazy val materializer: ActorMaterializer = ActorMaterializer()

  def await[T](f: Future[T], atMost: FiniteDuration = 20.seconds): T = Await.result(f, atMost)

  /** Serves the route on 127.0.0.1 and returns the port. */
  def serve(route: Route): Int = await(Http().bindAndHandle(route, "127.0.0.1", 0)).localAddress.getPort

  /** Sends the request and returns the response with its body made strict. */
  def call(req: HttpRequest): HttpResponse = {
    val resp = await(Http().singleRequest(req))
    resp.withEntity(await(resp.entity.toStrict(10.seconds)))
  }

  def body(resp: HttpResponse): String = await(resp.entity.toStrict(10.seconds)).data.utf8String

  /** Runs the code with System.err captured, and returns what it printed. */
  def stderrOf(code: => Unit): String = {
    val buffer = new java.io.ByteArrayOutputStream()
    val original = System.err
    System.setErr(new java.io.PrintStream(buffer, true))
    try code finally System.setErr(original)
    buffer.toString("UTF-8")
  }
}
