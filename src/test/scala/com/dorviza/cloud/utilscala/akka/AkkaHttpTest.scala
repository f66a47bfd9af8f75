/*
 * Runs the akka-http helpers of this package against real servers bound to an ephemeral loopback
 * port through TestSupport.serve. Each test sends requests with TestSupport.call and checks the
 * status, headers and body that come back. Tests that need their own config or TLS client context
 * start a separate ActorSystem and terminate it in a finally block. Besides HTTP, the tests cover
 * control-inverter config bindings, Velocity templates, actor helpers, error-message mapping and a
 * rate-limited execution context. Futures run on the shared system's dispatcher, and every ask
 * uses the 10-second timeout.
 */
package com.dorviza.cloud.utilscala.akka

import java.io.File
import java.security.KeyStore
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.{KeyManagerFactory, SSLContext, TrustManagerFactory}

import akka.actor.{Actor, ActorSystem, Props, Status}
import akka.http.scaladsl.model._
import akka.http.scaladsl.model.headers._
import akka.http.scaladsl.model.ws.{Message, TextMessage, WebSocketRequest}
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import akka.http.scaladsl.unmarshalling.Unmarshaller
import akka.http.scaladsl.{ConnectionContext, Http}
import akka.pattern.ask
import akka.stream.ActorMaterializer
import akka.stream.scaladsl.{Flow, Sink, Source}
import akka.util.Timeout
import com.dorviza.cloud.core.utiljava.core.jvm.JVM
import com.dorviza.cloud.core.utiljava.service.api.APIVersion.AddMode
import com.dorviza.cloud.core.utiljava.service.api._
import com.dorviza.cloud.utilscala.TestSupport._
import com.dorviza.cloud.utilscala.akka.ActorTools._
import com.dorviza.cloud.utilscala.akka.AdvancedDirectives._
import com.dorviza.cloud.utilscala.akka.HttpExtensions._
import com.dorviza.cloud.utilscala.api.{APIResultBubble, APIVersionHeader, APIVersionTools}
import com.dorviza.cloud.utilscala.io.jackson.JacksonForScalaAkka
import com.typesafe.config.ConfigFactory
import org.apache.velocity.VelocityContext
import org.junit.Assert._
import org.junit.Test
import spray.json._
import spray.json.DefaultJsonProtocol._

import scala.concurrent.duration._
import scala.concurrent.{Future, Promise}
import scala.util.Try

/**
 * Binding targets for controlInverterBindings: PlainGreeting is a class and LoudGreeting an
 * object, so the test resolves both kinds of target by name from config.
 */
trait Greeting { def hello: String }
class PlainGreeting extends Greeting { def hello = "plain" }
object LoudGreeting extends Greeting { def hello = "LOUD" }

/**
 * Rendered in both requests and responses, so setHeader and headerValueByType see the modeled
 * header whichever way it travels.
 */
final case class TicketHeader(value: String) extends ModeledCustomHeader[TicketHeader] {
  override def companion = TicketHeader
  override def renderInRequests = true
  override def renderInResponses = true
}
/**
 * The name "X-Ticket" is what find and the magnet match on, and headerTools expects that match to
 * ignore case. Parsing only wraps the string, so any value gives a Success.
 */
object TicketHeader extends MagneticHeaderCompanion[TicketHeader] {
  override val name = "X-Ticket"
  override def parse(value: String) = Try(new TicketHeader(value))
}

/**
 * Reply checks for actorHelpers: "work" and "fail" exercise cleanly with a close step and a use
 * step, and "child" exercises getOrCreate on one child name.
 */
class Cleaner extends GeneralActor {
  def receive = {
    // The use step turns the builder into a String before close appends, so the reply is
    // Success("r-used") and not "r-used-closed". Close therefore runs after use.
    case "work" => sender() ! cleanly(new StringBuilder("r"))(_.append("-closed"))(_.append("-used").toString)
    // The use step throws, so the reply is a Failure whose exception carries the message "no".
    case "fail" => sender() ! cleanly("r")(_ => ())(_ => throw new IllegalStateException("no"))
    // Both tuple members are evaluated left to right on the same name. The test expects (true,
    // false): the first call creates the child (Left) and the second finds it.
    case "child" => sender() ! (context.getOrCreate("c")(Props.empty).isLeft, context.getOrCreate("c")(Props.empty).isLeft)
  }
}

/**
 * Passed through errorMessageMap, this must fail with ErrorMessageExeption wrapping the same
 * instance.
 */
case class ErrorBoom(why: String) extends ErrorMessage

class AkkaHttpTest {
  import system.dispatcher
  /**
   * Used by every ask in actorHelpers. It is shorter than await's 20-second default, so an ask
   * timeout shows up before await gives up.
   */
  implicit val timeout: Timeout = Timeout(10.seconds)

  /**
   * Builds an absolute loopback URI for the served port. call makes the entity strict, so body can
   * read it afterwards.
   */
  private def get(port: Int, path: String, headers: HttpHeader*) =
    call(HttpRequest(uri = Uri(s"http://127.0.0.1:$port$path"), headers = headers.toList))

  @Test def routeDirectives(): Unit = {
    // The alternatives are joined with ~, so a path whose inner directive rejects falls through to
    // the ones after it. version adds /version.json at the end.
    val route: Route =
      path("host")(extractDeepHost(h => complete(h.toString))) ~
      path("base")(extractDeepBase(u => complete(u.toString))) ~
      path("basenox")(extractDeepBaseNoXHost(u => complete(u.toString))) ~
      path("only")(deepHost(_ == "good.example")(complete("ok"))) ~
      path("auth")(extractAuthHeaders(a => complete(a.headers.size.toString))) ~
      path("opt")(optionalEntity(implicitly[akka.http.scaladsl.unmarshalling.FromRequestUnmarshaller[String]])(o => complete(o.toString))) ~
      path("redirect")(temporaryRedirect("/elsewhere")) ~
      path("page")(isPageLoad(complete(HttpEntity(ContentTypes.`text/html(UTF-8)`, "page"))) ~ complete("api")) ~
      path("ip")(extractRemoteIP(ip => complete(ip.map(_.getHostAddress).toString))) ~
      path("big" / Segment)(s => onSuccess(stringToBigInt(s))(bi => complete((bi + 1).toString))) ~
      version(classOf[AkkaHttpTest])
    val port = serve(route)

    assertEquals(s"(127.0.0.1,Some($port))", body(get(port, "/host")))
    assertEquals("https://front.example:8443/", body(get(port, "/base", RawHeader("X-Forwarded-Proto", "https"), RawHeader("X-Forwarded-Host", "front.example"), RawHeader("X-Forwarded-Port", "8443"))))
    assertEquals(s"http://127.0.0.1:8443/", body(get(port, "/basenox", RawHeader("X-Forwarded-Host", "front.example"), RawHeader("X-Forwarded-Port", "8443"))))
    assertEquals(StatusCodes.NotFound, get(port, "/only").status)
    // The connection still goes to 127.0.0.1. withHeaders replaces the whole header list with Host
    // "good.example", so the predicate passes.
    assertEquals("ok", body(call(HttpRequest(uri = Uri(s"http://good.example:$port/only"), headers = List(Host("good.example", port))).withUri(Uri(s"http://127.0.0.1:$port/only")).withHeaders(Host("good.example")))))
    // Without an auth header the directive rejects with 403. With one auth-user header, it yields
    // a set of size 1.
    assertEquals(StatusCodes.Forbidden, get(port, "/auth").status)
    assertEquals("1", body(get(port, "/auth", RawHeader("EskoCloud-Auth-User", "u"))))
    assertEquals("None", body(get(port, "/opt")))
    // Without a body the result is None. A POST with body "x" gives Some(x).
    assertEquals("Some(x)", body(call(HttpRequest(HttpMethods.POST, Uri(s"http://127.0.0.1:$port/opt"), entity = "x"))))
    val redirect = get(port, "/redirect")
    assertEquals((StatusCodes.TemporaryRedirect, Some("/elsewhere")), (redirect.status, redirect.header[Location].map(_.uri.toString)))
    assertEquals("page", body(get(port, "/page", Accept(MediaTypes.`text/html`))))
    assertEquals("api", body(get(port, "/page", Accept(MediaTypes.`text/plain`))))
    // The address comes from X-Forwarded-For and not from the loopback peer.
    assertEquals("Some(10.1.2.3)", body(get(port, "/ip", RawHeader("X-Forwarded-For", "10.1.2.3"))))
    // 10^20 is beyond Long range. The result 10^20 + 1 shows the segment was parsed as a BigInt.
    assertEquals("100000000000000000001", body(get(port, "/big/100000000000000000000")))
    // With no build info available, name, org and rev all fall back to "dev".
    assertEquals("""{"name":"dev","org":"dev","rev":"dev"}""", body(get(port, "/version.json")))
    // The first marshalling offered for a BigInt is Opaque, and it produces the plain decimal
    // string.
    assertEquals("12", await(bigIntToString(BigInt(12)).map(_.head.asInstanceOf[akka.http.scaladsl.marshalling.Marshalling.Opaque[String]].marshal())))
  }

  @Test def apiResultResponsesAndBubbles(): Unit = {
    // The lookup key is "domain~name". Global codes have an empty domain, giving "~unknown_error",
    // and a key with no ~ keeps its text as is.
    val conflict = APIResultCodeDef.define(APIDomain.define("test-domain"), 409, "broken")
    assertEquals(conflict.getResultCode, APIResultCode.lookup("test-domain~broken"))
    assertEquals(APIResultCodeDefs.GlobalResultCodes.UNKNOWN_ERROR.getResultCode, APIResultCode.lookup("~unknown_error"))
    assertEquals("legacy", APIResultCode.lookup("legacy").toString)

    val route: Route =
      // The status 409 comes from the code definition. The code string goes into a response
      // header, and msg, args and data go into the JSON body.
      path("code")(apiComplete(conflict, msg = "went wrong", args = List(1, "a"), data = JsObject("d" -> JsTrue))) ~
      path("status")(apiMetaResult(conflict)(complete(StatusCodes.OK))) ~
      path("bubble")(handleExceptions(APIResultBubble.handler)(complete(throw APIResultBubble(StatusCodes.Gone, msg = "gone")))) ~
      path("http")(handleExceptions(HttpErrorBubble.handler)(complete(throw HttpErrorBubble(HttpResponse(StatusCodes.ImATeapot), "tea"))))
    val port = serve(route)

    // The request-id header value "r1" is echoed as the "req" field.
    val json = get(port, "/code", Accept(MediaTypes.`application/json`), RawHeader("EskoCloud-Auth-ReqId", "r1"))
    assertEquals(StatusCodes.Conflict, json.status)
    assertEquals(Some("test-domain~broken"), json.headers.find(_.is("eskocloud-api-code")).map(_.value))
    // Both sides are parsed, so field order and whitespace do not affect the comparison.
    assertEquals("""{"status":409,"code":"test-domain~broken","message":"went wrong","req":"r1","args":[1,"a"],"data":{"d":true}}""".parseJson, body(json).parseJson)
    // The same route negotiates CBOR from Accept. The cast to Strict holds because call made the
    // entity strict.
    val cbor = get(port, "/code", Accept(JacksonForScalaAkka.cborMediaType))
    assertEquals(JacksonForScalaAkka.cborContentType, cbor.entity.contentType)
    assertEquals(409, JacksonForScalaAkka.fromCbor[JsValue](cbor.entity.asInstanceOf[HttpEntity.Strict].data.toArray).asJsObject.fields("status").convertTo[Int])
    // apiMetaResult replaces the inner 200 with the code's 409 and adds the code header.
    assertEquals((StatusCodes.Conflict, Some("test-domain~broken")), { val r = get(port, "/status"); (r.status, r.headers.find(_.is("eskocloud-api-code")).map(_.value)) })
    // The exception thrown inside complete is caught by the bubble's handler, which answers 410
    // with a JSON message.
    val bubble = get(port, "/bubble")
    assertEquals(StatusCodes.Gone, bubble.status)
    assertEquals("gone", body(bubble).parseJson.asJsObject.fields("message").convertTo[String])
    // The HttpErrorBubble handler answers with the wrapped response, here 418.
    assertEquals(StatusCodes.ImATeapot, get(port, "/http").status)
  }

  @Test def apiVersioning(): Unit = {
    // With no header the default version 20.11 is used. "2111" is shown as "21.11", and both an
    // unparsable value and "1999" give 400.
    val port = serve(APIVersionTools.extractAPIVersion(v => complete(v.asString)))
    assertEquals("20.11", body(get(port, "/")))
    assertEquals("21.11", body(get(port, "/", RawHeader("EskoCloud-API", "2111"))))
    assertEquals(StatusCodes.BadRequest, get(port, "/", RawHeader("EskoCloud-API", "bogus")).status)
    assertEquals(StatusCodes.BadRequest, get(port, "/", RawHeader("EskoCloud-API", "1999")).status)

    import APIVersionTools.Operators
    assertTrue(APIVersion.Check.v2111 > APIVersion.Check.DEFAULT && APIVersion.of("22.03") == APIVersion.Check.v2203)
    assertEquals(APIVersion.Check.DEFAULT, APIVersion.ofOrDefault("bogus"))
    val present = List(RawHeader("EskoCloud-API", "2111"))
    // The request already carries 2111. In BASELINE mode a lower version needs no update
    // (Success(false)), while a higher one fails, as it also does in FORCE mode.
    assertEquals(Some(false), APIVersionTools.needsAPIVersionUpdate(APIVersion.Check.v2011, AddMode.BASELINE)(present).toOption)
    assertTrue(APIVersionTools.needsAPIVersionUpdate(APIVersion.Check.v2203, AddMode.BASELINE)(present).isFailure)
    assertTrue(APIVersionTools.needsAPIVersionUpdate(APIVersion.Check.v2203, AddMode.FORCE)(present).isFailure)
    // In DEFAULT mode the present header wins, so no update is needed.
    assertEquals(Some(false), APIVersionTools.needsAPIVersionUpdate(APIVersion.Check.v2203, AddMode.DEFAULT)(present).toOption)
    // OVERRIDE replaces the existing version header with the given one.
    assertEquals(List(APIVersionHeader(APIVersion.Check.v2203)), APIVersionTools.insertAPIVersion(APIVersionHeader(APIVersion.Check.v2203), AddMode.OVERRIDE)(present).get)
    assertEquals(List(APIVersionHeader.defaultHeader), APIVersionTools.ensureParsedAPIVersionHeader(Nil))
    // The raw header is parsed, and the returned request holds only the parsed header.
    val (req, header) = APIVersionTools.extractAndUpdateAPIVersionHeader(HttpRequest(headers = present))
    assertEquals((APIVersion.Check.v2111, List(header)), (header.version, req.headers))
  }

  @Test def headerTools(): Unit = {
    val req = HttpRequest(headers = List(RawHeader("X-Ticket", "a"), RawHeader("Other", "o")))
    assertTrue(req.headers.containsName("x-TICKET"))
    // setHeader drops the raw X-Ticket header and appends the modeled one after "Other".
    assertEquals(List(RawHeader("Other", "o"), TicketHeader("b")), req.setHeader(TicketHeader("b")).headers)
    // setHeaders replaces the whole list. sortBy puts X-Ticket first, so the check does not depend
    // on where setHeader placed it.
    assertEquals(List(TicketHeader("c"), RawHeader("Other", "p")), req.setHeaders(List(RawHeader("Other", "p"))).setHeader(TicketHeader("c")).headers.reverse.reverse.sortBy(_.name != "X-Ticket"))
    // find parses the raw "X-Ticket" header into the modeled TicketHeader.
    assertEquals(Some(TicketHeader("a")), TicketHeader.find(req.headers))
    val port = serve(headerValueByType(TicketHeader.magnet)(t => complete(t.value)))
    assertEquals("z", body(get(port, "/", RawHeader("x-ticket", "z"))))
  }

  @Test def divertedWebSocketClients(): Unit = {
    val echo = handleWebSocketMessages(Flow[Message])
    // Source.maybe keeps the outbound side open, so the connection is not closed before the echo
    // arrives. Sink.head takes the first strict text frame. mat lets the TLS case run on its own
    // system.
    def roundTrip(flow: Flow[Message, Message, Future[ws.WebSocketUpgradeResponse]], mat: ActorMaterializer = materializer) =
      await(Source.single(TextMessage("ping")).concat(Source.maybe).via(flow).collect { case t: TextMessage.Strict => t.text }.runWith(Sink.head)(mat))

    val port = serve(echo)
    // The request names echo.example, but the connection is diverted to the loopback port.
    assertEquals("ping", roundTrip(Http().divertedWebSocketFlow("127.0.0.1", port, WebSocketRequest("ws://echo.example/ws"))))

    val tls = selfSignedContext()
    // setDefaultClientHttpsContext is applied on this separate system, so the shared system's
    // client context is left unchanged.
    val secure = ActorSystem("wss")
    try {
      val mat: ActorMaterializer = ActorMaterializer()(secure)
      val https = Http(secure)
      https.setDefaultClientHttpsContext(ConnectionContext.https(tls))
      val tlsPort = await(Http().bindAndHandle(echo, "127.0.0.1", 0, ConnectionContext.https(tls))).localAddress.getPort
      // The URI host localhost matches the certificate's CN, so the handshake succeeds even though
      // TCP goes to 127.0.0.1.
      assertEquals("ping", roundTrip(https.divertedWebSocketSecureFlow("127.0.0.1", tlsPort, WebSocketRequest("wss://localhost/ws")), mat))
      // the certificate is for localhost, not for the host that the request names
      assertTrue(Try(roundTrip(https.divertedWebSocketSecureFlow("127.0.0.1", tlsPort, WebSocketRequest("wss://echo.example/ws")), mat)).isFailure)
    } finally secure.terminate()
  }

  /**
   * Uses the JDK keytool to create an RSA key pair with CN=localhost in a PKCS12 file. The same
   * store then serves as both key and trust material, so client and server accept each other.
   */
  private def selfSignedContext(): SSLContext = {
    val file = File.createTempFile("keystore", ".p12")
    // keytool must create the keystore itself, and the empty file from createTempFile is not a
    // valid PKCS12 store.
    file.delete()
    val keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath
    val p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "t", "-keyalg", "RSA", "-dname", "CN=localhost",
      "-storetype", "PKCS12", "-keystore", file.getPath, "-storepass", "secret", "-keypass", "secret", "-validity", "2").inheritIO().start()
    // A nonzero exit code means no keystore was written, so the test fails here and not later at
    // load.
    assertEquals(0, p.waitFor())
    val ks = KeyStore.getInstance("PKCS12")
    ks.load(new java.io.FileInputStream(file), "secret".toCharArray)
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    kmf.init(ks, "secret".toCharArray)
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    tmf.init(ks)
    val ctx = SSLContext.getInstance("TLS")
    ctx.init(kmf.getKeyManagers, tmf.getTrustManagers, null)
    ctx
  }

  @Test def controlInverterBindings(): Unit = {
    val key = ControlInverter.classBindingConfigKey[Greeting]
    // The class name is quoted so its dots stay one path element.
    assertEquals("esko.akka.bindings.\"com.dorviza.cloud.utilscala.akka.Greeting\"", key)
    // classBindingConfig returns a Config => Config function. It adds the PlainGreeting binding
    // over a config that also sets my.greeting.
    val config = ControlInverter.classBindingConfig[Greeting](classOf[PlainGreeting].getName).apply(
      ConfigFactory.parseString("my.greeting = \"com.dorviza.cloud.utilscala.akka.LoudGreeting\"").withFallback(ConfigFactory.load()))
    val bound = ActorSystem("bound", ConfTools.enableExtension("com.dorviza.cloud.utilscala.akkatesting.Instrumentation", config))
    try {
      // With no key, the class binding gives "plain". With a key, the class named at that path
      // gives "LOUD". With an unset path, the default instance is used, not the class binding.
      assertEquals("plain", ControlInverter()(bound).binding[Greeting]()(new Greeting { def hello = "default" }).hello)
      assertEquals("LOUD", ControlInverter()(bound).binding[Greeting](Some("my.greeting"))(new Greeting { def hello = "default" }).hello)
      assertEquals("default", ControlInverter()(bound).binding[Greeting](Some("not.set"))(new Greeting { def hello = "default" }).hello)
      // enableExtension added the extension's class name to the list at fullExtensionKey.
      assertTrue(bound.settings.config.getStringList(ConfTools.fullExtensionKey).contains("com.dorviza.cloud.utilscala.akkatesting.Instrumentation"))
    } finally bound.terminate()
  }

  @Test def velocityTemplates(): Unit = {
    val context = new VelocityContext()
    context.put("name", "you")
    assertEquals("Hello you!", Scalocity().template("templates/greeting.vm")(context))
    assertTrue(Scalocity().get("templates/greeting.vm").isConstant)
    // The property is set before a new ScalocityImpl is built and is cleared in finally, so later
    // tests see the default.
    System.setProperty(JVM.DEBUG, "true")
    try assertFalse(new ScalocityImpl().get("templates/greeting.vm").isConstant)
    finally System.clearProperty(JVM.DEBUG)
  }

  @Test def actorHelpers(): Unit = {
    val first = await(system.findOrCreate("singleton-x")(Props[Cleaner]))
    // A second call with the same name and an explicit 5-second budget returns the same ActorRef.
    assertEquals(first, await(system.findOrCreate("singleton-x")(Props[Cleaner])(5.seconds)))
    assertEquals(scala.util.Success("r-used"), await(first ? "work"))
    assertEquals("no", await(first ? "fail").asInstanceOf[Try[_]].failed.get.getMessage)
    assertEquals((true, false), await(first ? "child"))

    // Passes a String through unchanged. An ErrorMessage fails wrapped in ErrorMessageExeption, a
    // Status.Failure fails with its cause, and a value of the wrong type fails with
    // ClassCastException.
    val map = ErrorMessage.errorMessageMap[String]
    assertEquals("x", map("x"))
    assertEquals(ErrorMessageExeption(ErrorBoom("b")), Try(map(ErrorBoom("b"))).failed.get)
    assertEquals("cause", Try(map(Status.Failure(new Exception("cause")))).failed.get.getMessage)
    assertEquals(42, ErrorMessage.errorMessageMap[Int].apply(42))
    assertTrue(Try(ErrorMessage.errorMessageMap[Int].apply("x")).failed.get.isInstanceOf[ClassCastException])
  }

  @Test def findOrCreateLooksForItsWholeBudget(): Unit = {
    // a busy actor holds the name and answers no lookup until released
    val release = new java.util.concurrent.CountDownLatch(1)
    // The message is the latch itself. The actor blocks in await, so it cannot answer lookups
    // until countDown in finally.
    system.actorOf(Props(new Actor { def receive = { case l: java.util.concurrent.CountDownLatch => l.await() } }), "busy-x") ! release
    val start = System.nanoTime()
    try assertTrue(Try(await(system.findOrCreate("busy-x")(Props[Cleaner])(2.seconds))).isFailure)
    finally release.countDown()
    // findOrCreate must keep looking for its whole 2-second budget before failing. The check
    // allows 50 ms of slack.
    assertTrue((System.nanoTime() - start).nanos >= 1950.millis)
  }

  @Test def rateLimitedExecution(): Unit = {
    // The first runnable throws, and the loop below shows that the other three still run.
    val ec = RateLimitigExecutionContext(2, 300.millis)
    val done = new AtomicInteger()
    val start = System.nanoTime()
    ec.execute(() => throw new IllegalStateException("task fails"))
    (1 to 3).foreach(_ => ec.execute(() => done.incrementAndGet()))
    val deadline = 10.seconds.fromNow
    // Polls until all three have run, bounded by a 10-second deadline so a stuck context fails the
    // assertion and does not hang.
    while (done.get < 3 && deadline.hasTimeLeft()) Thread.sleep(10)
    assertEquals(3, done.get)
    // The test expects at least one wait of about the 300 ms period, allowing 50 ms of slack.
    assertTrue((System.nanoTime() - start).nanos >= 250.millis)
    assertFalse(com.dorviza.cloud.core.utiljava.core.http.CDNTools.CDN.isPresent)

    // a queue whose stream has ended takes no runnable, and that is reported
    val reported = Promise[Throwable]()
    // wrapped runs inline and sends failures to the promise. The queue is completed and awaited
    // during construction, so its stream has already ended before execute is called.
    val ended = new RateLimitigExecutionContext {
      override protected val wrapped = scala.concurrent.ExecutionContext.fromExecutor((r: Runnable) => r.run(), (t: Throwable) => reported.trySuccess(t))
      override protected val queue = Source.queue[Runnable](1, akka.stream.OverflowStrategy.backpressure).to(Sink.ignore).run()
      queue.complete()
      await(queue.watchCompletion())
    }
    ended.execute(() => ())
    assertTrue(await(reported.future).getMessage.contains("not queued"))
  }
}
