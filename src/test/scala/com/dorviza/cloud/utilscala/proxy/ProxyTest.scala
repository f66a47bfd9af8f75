package com.dorviza.cloud.utilscala.proxy

import akka.http.scaladsl.model._
import akka.http.scaladsl.model.headers.RawHeader
import akka.http.scaladsl.model.ws.{Message, TextMessage, WebSocketRequest}
import akka.http.scaladsl.server.Directives._
import akka.stream.scaladsl.{Flow, Sink, Source}
import com.dorviza.cloud.core.utiljava.authorization.Principal
import com.dorviza.cloud.core.utiljava.authorization.predef.Check
import com.dorviza.cloud.core.utiljava.core.env.EnvConstants
import com.dorviza.cloud.core.utiljava.logging.LogUtils
import com.dorviza.cloud.core.utiljava.service.proxy.{ProxyApiConstants, ProxyHeaderConstants, ProxyService}
import com.dorviza.cloud.core.utiljava.service.repo.RepoService
import com.dorviza.cloud.core.utiljava.service.sso.SsoInternalService
import com.dorviza.cloud.core.utiljava.service.{FixedPath, Path, Service}
import com.dorviza.cloud.proxystandin.ProxyStandIn
import com.dorviza.cloud.utilscala.TestSupport._
import com.dorviza.cloud.utilscala.akka.Scalocity
import com.dorviza.cloud.utilscala.authorization.AuthContext
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test
import spray.json._
import spray.json.DefaultJsonProtocol._
import akka.http.scaladsl.Http

import scala.collection.JavaConverters._
import scala.util.Try

object ProxyTest {
  import system.dispatcher
  /**
   * Lazy, so the server binds its port once, on the first `caller`, after its session and services
   * are registered.
   */
  lazy val proxy: ProxyStandIn = {
    val p = new ProxyStandIn("test-token", Seq("node-1", "node-2"))
    // ProxyStandIn keys this session on the auth headers of `auth` without the request id, so a
    // call finds it whatever request id it carries; the two "prpl" values are what
    // sessionAndIdentityLookup reads back.
    p.registerSession(auth.headers, """{"userid":"esi:user-1","prpl":"esri:/cloud.admin"}""".parseJson.asJsObject, """{"prpl":"esi:svc-1"}""".parseJson.asJsObject)
    val echo = serve(extractRequest { req =>
      // Replies with a JSON object of each EskoCloud-* header and Host, names lowercased, plus the
      // path it was reached on; the first test compares this map with the headers it expects the
      // caller to add.
      complete(JsObject(req.headers.filter(h => h.lowercaseName.startsWith("eskocloud-") || h.is("host")).map(h => h.lowercaseName -> JsString(h.value)).toMap + ("path" -> JsString(req.uri.path.toString))).compactPrint)
    })
    p.registerService("echo-svc", echo)
    p.registerService("ws-svc", serve(handleWebSocketMessages(Flow[Message])))
    p.registerService("broken-svc", serve(complete(StatusCodes.InternalServerError)))
    // Fetches RequestAuth twice, nested, and replies "<executor> <same instance?>";
    // requestAuthentication expects "esi:user-1 true" and only two ProxyStandIn lookups for the
    // pair.
    p.registerService("auth-svc", serve(RequestAuth.fetchRequestAuth(ra => RequestAuth.fetchRequestAuth(again => complete(s"${ra.executor.asString} ${again eq ra}"))) ~ complete("x")))
    // Validates its own incoming request through the proxy API and replies with the status number:
    // "200" for a path ProxyStandIn issued and forwarded with its TargetPath header, "400" for a
    // plain path.
    p.registerService("checked-svc", serve(extractRequest(req => onSuccess(ProxyApiClient(Caller().bindService(ProxyService.SERVICE)).validate(req, None))(s => complete(s.intValue.toString)))))
    p
  }
  /**
   * A call finds the registered session only with this same session id and signature;
   * `auth.unsigned` drops the signature and so finds none.
   */
  val auth = AuthHeaders(List(RawHeader("EskoCloud-Auth-SesId", "s1"), RawHeader("EskoCloud-Auth-Sign", "sig")))
}

class ProxyTest {
  import ProxyTest._
  import system.dispatcher

  /**
   * The `proxy` expression forces the lazy server start; the Service host becomes the Host that
   * ProxyStandIn dispatches on.
   */
  private def caller(host: String) = { proxy; Caller().bindService(new Service(host)) }
  private def proxyApi = ProxyApiClient(caller(ProxyService.SERVICE.hostname))

  @Test def callAServiceThroughTheProxy(): Unit = {
    // The request id put in the MDC here is expected to come out as the EskoCloud-Auth-ReqId
    // header "r42"; closing it in `finally` keeps it from leaking into later calls.
    val mdc = LogUtils.setMDC(Map("EskoCloud-Auth-ReqId" -> "r42").asJava)
    val resp = try await(caller("echo-svc").bindSession(auth).call(HttpRequest(uri = "/hello"))) finally mdc.close()
    val seen = body(resp).parseJson.asJsObject.fields.mapValues(_.convertTo[String])
    assertEquals(Map("host" -> "echo-svc", "path" -> "/hello", "eskocloud-token" -> "test-token", "eskocloud-auth-reqid" -> "r42",
      "eskocloud-api" -> "2325", "eskocloud-auth-sesid" -> "s1", "eskocloud-auth-sign" -> "sig"), seen)
    // A call carrying its own EskoCloud-API value "2111" is expected to fail on the client side
    // rather than reach the service.
    assertTrue(Try(await(caller("echo-svc").call(HttpRequest(uri = "/v", headers = List(RawHeader("EskoCloud-API", "2111")))))).isFailure)
    // No service is registered under "nowhere", so ProxyStandIn answers BadGateway.
    assertEquals(StatusCodes.BadGateway, await(caller("nowhere").call(HttpRequest(uri = "/"))).status)
  }

  @Test def aWebsocketThroughTheProxy(): Unit = {
    val flow = caller("ws-svc").bindSession(auth).websocket(WebSocketRequest("ws://ignored/ws"))
    // `Source.maybe` keeps the outgoing side open so the socket is not closed before the echoed
    // "hi" arrives; `Sink.head` ends the stream on that first reply.
    val reply = await(Source.single(TextMessage("hi")).concat(Source.maybe).via(flow).collect { case t: TextMessage.Strict => t.text }.runWith(Sink.head))
    assertEquals("hi", reply)
  }

  @Test def sessionAndIdentityLookup(): Unit = {
    assertEquals(Some(JsString("esi:user-1")), await(proxyApi.fetchSessionProfile(auth)).map(_.asJsObject.fields("userid")))
    assertEquals(Some(JsString("esri:/cloud.admin")), await(proxyApi.fetchSessionPrpl(auth)))
    assertEquals(Some(JsString("esi:svc-1")), await(proxyApi.fetchIdPrpl(auth)))
    assertEquals(Some("""{"prpl":"esi:svc-1"}""".parseJson), await(proxyApi.fetchIdProfile(auth)))
    // An unknown session id makes ProxyStandIn answer 404, which the client turns into None.
    assertEquals(None, await(proxyApi.fetchSessionProfile(AuthHeaders(List(RawHeader("EskoCloud-Auth-SesId", "other"))))))
    // A 500 from the service must surface as a failed future, not as None.
    assertTrue(Try(await(ProxyApiClient(caller("broken-svc")).fetchSessionProfile(auth))).isFailure)
  }

  @Test def requestAuthentication(): Unit = {
    val ra = await(proxyApi.fetchRequestAuth(auth)).get
    assertEquals(Principal.of("esi:user-1"), ra.executor)
    // The session prpl is "esri:/cloud.admin", and the principals are expected to include the
    // cloud monitor role.
    assertTrue(ra.principals.has(Check.SystemRole.CLOUD_MONITOR))
    assertTrue(ra.idPrincipals.has(Principal.of("esi:svc-1")))
    assertEquals(None, await(proxyApi.fetchRequestAuth(auth.unsigned)))

    // Earlier tests may already have bumped the counter, so only the difference is checked.
    val before = proxy.lookups.get
    assertEquals("esi:user-1 true", body(await(caller("auth-svc").bindSession(auth).call(HttpRequest(uri = "/")))))
    assertEquals(2, proxy.lookups.get - before)
    assertEquals(StatusCodes.Forbidden, await(caller("auth-svc").bindSession(auth.unsigned).call(HttpRequest(uri = "/"))).status)
    // Builds a RequestAuth straight from a session profile and an id prpl, with no HTTP call.
    val parsed = ProxyApiClient.parseRequestAuth("""{"userid":"esi:u","prpl":"esi:p"}""".parseJson, JsString("esi:i"), auth, AuthContext().principalContext)
    assertTrue(parsed.principals.has(Principal.of("esi:p")) && parsed.idPrincipals.has(Principal.of("esi:i")))
  }

  @Test def nodeTargeting(): Unit = {
    // ProxyStandIn picks node-1 or node-2 from floorMod of the hash of key plus path, and returns
    // "<target prefix>/<node>/<serial><path>".
    val targeted = await(proxyApi.fetchTargeted(auth, "k1", Set("/a", "/b")))
    assertEquals(Set("/a", "/b"), targeted.keySet)
    assertTrue(targeted("/a").startsWith(ProxyApiConstants.S_UESKO_S_PROXY_S_TARGET) && targeted("/a").endsWith("/a"))
    assertEquals("200", body(await(caller("checked-svc").call(HttpRequest(uri = targeted("/a"))))))
    assertEquals("400", body(await(caller("checked-svc").call(HttpRequest(uri = "/a")))))
    // Serial 999 was never issued, so validation fails even though node and path look right.
    assertEquals(StatusCodes.Forbidden, await(proxyApi.validate(auth, "/_esko/proxy/target/node-1/999/a", None)))

    // Two packages share "/p", so that path comes back as an array of packages with their own
    // targeted paths; "/q" alone comes back as one path.
    val packs = List(NodeTargetingPackage("/p", Some(JsNumber(1))), NodeTargetingPackage("/p", Some(JsNumber(2))), NodeTargetingPackage("/q", None))
    val withPayload = await(proxyApi.fetchTargetedWithPayload(auth, "k2", packs))
    assertEquals(Seq(Some(JsNumber(1)), Some(JsNumber(2))), withPayload("/p").map(_.payload))
    val single = withPayload("/q").head
    assertEquals(StatusCodes.OK, await(proxyApi.validate(auth, single)))
    assertEquals(StatusCodes.OK, await(proxyApi.validate(auth, withPayload("/p").last)))
    // The last "/p" path was issued with payload 2, so checking it with payload 1 is refused.
    assertEquals(StatusCodes.Forbidden, await(proxyApi.validate(auth, withPayload("/p").last.path, Some(JsNumber(1)))))
    // A 1 ms validity sets expiry to now + 1; the 20 ms sleep makes ProxyStandIn's `expiry > now`
    // test fail.
    val expiring = await(proxyApi.fetchTargeted(auth, "k3", Set("/e"), Some(scala.concurrent.duration.Duration(1, "ms"))))
    Thread.sleep(20)
    assertEquals(StatusCodes.Forbidden, await(proxyApi.validate(auth, TargetPathHeader(expiring("/e")), None)))
  }

  @Test def oauthCallbackMatch(): Unit = {
    val profile = """{"oauth":{"config":{"fusion":{"callbacks":{"https://a.example/cb":"short","https://a.example/cb/deep":"long"}}}}}""".parseJson
    val ra = RequestAuth(Principal.of("esi:u"), null, null, profile, auth)
    // Both callbacks prefix this URI and the deeper one wins; a wss URI is still expected to match
    // the https callback with the same host and path prefix.
    assertEquals(Some(JsString("long")), ra.oauth.bestMatchCallback(Uri("https://a.example/cb/deep/1")).map(_._2))
    assertEquals(Some(JsString("short")), ra.oauth.bestMatchCallback(Uri("wss://a.example/cb/x")).map(_._2))
    assertEquals(None, ra.oauth.bestMatchCallback(Uri("https://b.example/")))
    assertEquals(Set(Uri("https://a.example/cb"), Uri("https://a.example/cb/deep")), ra.oauth.callbacks.toSet)
    assertTrue(OAuthProxyUtil.oauthCallbacks(JsObject()).isEmpty)
  }

  @Test def typedHeadersAndDirectives(): Unit = {
    // An app name with a space and an auth app name in upper case are both rejected at
    // construction.
    assertTrue(Try(AppHeader("Bad App")).isFailure && Try(AuthApp("UPPER")).isFailure)
    assertEquals("my-app", AuthApp.parse("my-app").get.value)
    // An origin with a path, or with no scheme, is rejected; a scheme, host and port are accepted.
    assertTrue(Try(AuthOrigin(Uri("https://x.example/p"))).isFailure && Try(AuthOrigin(Uri("//x.example"))).isFailure)
    assertEquals("https://x.example:8443", AuthOrigin.parse("https://x.example:8443").get.value)
    // The call-out origin constructor drops path and query from a Uri, while `parse` rejects a
    // string with a path.
    assertEquals("https://x.example", ProxyCallOutOrigin(Uri("https://x.example/path?q")).value)
    assertTrue(ProxyCallOutOrigin.parse("https://x.example/path").isFailure)
    val headers = List(RawHeader(ServiceNodeHeader.name, "n1"), RawHeader(TargetPathHeader.name, "/t"))
    assertEquals((Some(ServiceNodeHeader("n1")), Some(TargetPathHeader("/t"))), (ServiceNodeHeader.find(headers), TargetPathHeader.find(headers)))
    assertEquals(("EskoCloud-Token", "t"), { val h = EskoToken("t").header; (h.name, h.value) })

    val req = HttpRequest(headers = List(RawHeader("EskoCloud-Auth-Id-Key", "id"), RawHeader("EskoCloud-Auth-Sign", "s"), RawHeader("EskoCloud-Auth-ReqId", "r"), RawHeader("Other", "o")))
    val authHeaders = AuthHeaders(req)
    // The Id-Key and Sign headers make the set signed; `unsigned` keeps only the request id "r".
    assertTrue(authHeaders.isSigned && !authHeaders.unsigned.isSigned)
    assertEquals(List("r"), authHeaders.unsigned.headers.map(_.value))
    assertTrue(authHeaders.upgrade.headers.exists(_.is(com.dorviza.cloud.core.utiljava.core.http.HeaderConstants.PREVIOUS_ID_KEY_LOW)))
    // Only the non-auth header "Other" survives filtering.
    assertEquals(List(RawHeader("Other", "o")), AuthHeaders.filterOutHeaders(req).headers)

    // The typed* directives are expected to read the three raw headers, so the inner extract*
    // directives see each as Some.
    val port = serve(AuthApp.typedAuthApp(AppHeader.typedAppHeader(AuthOrigin.typedAuthOrigin(
      AuthApp.extractAuthApp(app => AppHeader.extractAppHeader(a => AuthOrigin.extractAuthOrigin(o => complete(s"$app $a $o"))))))))
    assertEquals("Some(auth-app) Some(app) Some(http://o.example)", body(call(HttpRequest(uri = s"http://127.0.0.1:$port/",
      headers = List(RawHeader("EskoCloud-Auth-App", "auth-app"), RawHeader("EskoCloud-App", "app"), RawHeader("EskoCloud-Auth-Origin", "http://o.example"))))))
  }

  @Test def cdnCacheBuster(): Unit = {
    val cb = CDNCacheBuster(classOf[ProxyTest])
    val port = serve(cb.busted(complete("static")) ~ path("page")(cb.bust(Scalocity().template("templates/static.vm"))))
    // With this class as source the buster is "dev", so only "/_cb/dev/" paths reach the static
    // route and "old" is 404.
    assertEquals("static", body(call(HttpRequest(uri = s"http://127.0.0.1:$port/_cb/dev/app.js"))))
    assertEquals(StatusCodes.NotFound, call(HttpRequest(uri = s"http://127.0.0.1:$port/_cb/old/app.js")).status)
    assertEquals("""<script src="/static/_cb/dev/app.js"></script>""", body(call(HttpRequest(uri = s"http://127.0.0.1:$port/page"))))
    // With a CDN base and buster "7", a request for Host "svc.example" is expected to yield the
    // CDN URL with "svc" as its first path segment.
    assertEquals("""https://cdn.example/svc/_cb/7""", await(Http().singleRequest(HttpRequest(uri = s"http://127.0.0.1:${serve(new CDNCacheBuster(Some("https://cdn.example"), "7").obtainBuster(complete(_)))}/", headers = List(headers.Host("svc.example")))).flatMap(r => r.entity.toStrict(scala.concurrent.duration.Duration(5, "s"))).map(_.data.utf8String)))
  }

  @Test def envProvider(): Unit = {
    val env = EnvProvider()
    // These values come from the test configuration.
    assertEquals(("test-token", "127.0.0.1", "test-srv"), (env.token().token, env.proxy(), env.srvid()))
    // System properties stay set for the rest of the JVM, so later code that reads the token or
    // proxy sees the agent values.
    System.setProperty(EnvConstants.TOKEN, "agent-token")
    System.setProperty(EnvConstants.PROXY, "agent-proxy")
    val fromAgent = new DefaultEnvProvider(ConfigFactory.empty())
    assertEquals(("agent-token", "agent-proxy"), (fromAgent.token.token, fromAgent.proxy))
    // An empty config has no token, so reading it throws.
    assertTrue(Try(new ConfigEnvProvider(ConfigFactory.empty()).token()).isFailure)
  }

  @Test def serviceAndPathDescriptors(): Unit = {
    assertEquals("http://repo", RepoService.SERVICE.httpHost())
    // Each segment is percent-encoded on its own, so the space becomes %20 while the base keeps
    // its slashes.
    assertEquals("/base/a%20b/c", Path.doSafePathWithBase("/base", "a b", "c"))
    assertEquals("a%2Fb", Path.doSafePath("a/b"))
    // Splitting happens on raw slashes before decoding, so the leading slash gives "" and the
    // encoded %2F stays inside "c/d".
    assertEquals(List("", "a b", "c/d"), Path.decodePath("/a%20b/c%2Fd").toList)
    assertEquals("/userid/u%201/newtoken", SsoInternalService.Paths.USERID.newToken("u 1"))
    // A FixedPath takes no arguments, so asking it to fill one in throws.
    assertTrue(Try(new FixedPath("/f").safePath("x")).isFailure)
    assertEquals("/api/v1/target/validate", ProxyApiConstants.VALIDATE_FULL)
    assertEquals(new Service("proxy"), ProxyService.SERVICE)
    assertEquals("eskocloud-proxy-targetpath", ProxyHeaderConstants.TARGETPATH_LOW)
  }
}
