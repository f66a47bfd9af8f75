/*
 * STAND-IN for the cloud proxy, a server that can't be had here. It listens on 127.0.0.1, by
 * default on port 13000 (the port the Caller connects to), and dispatches on the Host header like
 * the real proxy. Every call must carry the token it was started with.
 * - Host "proxy": the proxy API. Session and identity lookups answer from the sessions registered
 *   here, keyed by the auth headers of the request; node targeting picks one of its nodes for each
 *   path and remembers what it issued, which validation then checks.
 * - Any other Host: forwarded (websockets too) to the local service registered under that host.
 *   A targeted path is forwarded as its original path, with the TargetPath and node headers.
 */
package com.dorviza.cloud.proxystandin

import java.util.concurrent.atomic.AtomicInteger

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport._
import akka.http.scaladsl.model._
import akka.http.scaladsl.model.headers.RawHeader
import akka.http.scaladsl.model.ws.{UpgradeToWebSocket, WebSocketRequest}
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import akka.stream.Materializer
import com.dorviza.cloud.core.utiljava.core.http.HeaderConstants
import com.dorviza.cloud.core.utiljava.service.proxy.ProxyApiConstants
import spray.json._
import spray.json.DefaultJsonProtocol._

import scala.collection.concurrent.TrieMap
import scala.concurrent.Await
import scala.concurrent.duration._

class ProxyStandIn(token: String, nodes: Seq[String])(implicit system: ActorSystem, mat: Materializer) {
  private val sessions = TrieMap.empty[Set[(String, String)], (JsObject, JsObject)]
  private val services = TrieMap.empty[String, Int]
  private val issued = TrieMap.empty[String, (Option[JsValue], Long)]
  private val serial = new AtomicInteger()
  /** how many session or identity lookups it answered */
  val lookups = new AtomicInteger()

  private def authKey(headers: Seq[HttpHeader]) =
    headers.collect { case h if h.lowercaseName.startsWith(HeaderConstants.AUTH_PREFIX_LOW) && !h.is(HeaderConstants.REQID_LOW) => h.lowercaseName -> h.value }.toSet

  /** A session: its profile and the caller's identity profile, each with a "prpl" field. */
  def registerSession(authHeaders: Seq[HttpHeader], sessionProfile: JsObject, idProfile: JsObject): Unit =
    sessions.put(authKey(authHeaders), (sessionProfile, idProfile))

  def registerService(hostname: String, port: Int): Unit = services.put(hostname, port)

  private def session(pick: ((JsObject, JsObject)) => JsValue): Route = extractRequest { req =>
    lookups.incrementAndGet()
    sessions.get(authKey(req.headers)).map(pick) match {
      case Some(found) => complete(found)
      case None => complete(StatusCodes.NotFound)
    }
  }

  private def target(request: JsObject): JsObject = {
    val key = request.fields("key").convertTo[String]
    val expiry = request.fields.get("validity").collect { case JsNumber(ms) if ms >= 0 => System.currentTimeMillis() + ms.toLong }.getOrElse(Long.MaxValue)
    def issue(path: String, payload: Option[JsValue]) = {
      val node = nodes(Math.floorMod((key + path).hashCode, nodes.size))
      val targeted = s"${ProxyApiConstants.S_UESKO_S_PROXY_S_TARGET}/$node/${serial.incrementAndGet()}$path"
      issued.put(targeted, (payload, expiry))
      targeted
    }
    val paths = request.fields.get("paths").map(_.convertTo[Seq[String]].map(p => p -> JsString(issue(p, None))))
    val payloads = request.fields.get("payloads").map(_.convertTo[Seq[JsObject]].groupBy(_.fields("path").convertTo[String]).toSeq.map {
      case (path, Seq(one)) => path -> JsString(issue(path, one.fields.get("payload")))
      case (path, many) => path -> JsArray(many.map(p => JsObject(p.fields + ("path" -> JsString(issue(path, p.fields.get("payload")))))).toVector)
    })
    JsObject((paths.getOrElse(Nil) ++ payloads.getOrElse(Nil)).toMap)
  }

  private def validate(pack: JsObject): StatusCode = {
    val path = pack.fields("path").convertTo[String]
    issued.get(path) match {
      case Some((payload, expiry)) if payload == pack.fields.get("payload") && expiry > System.currentTimeMillis() => StatusCodes.OK
      case _ => StatusCodes.Forbidden
    }
  }

  private val targetedPath = s"${ProxyApiConstants.S_UESKO_S_PROXY_S_TARGET}/([^/]+)/[0-9]+(/.*)".r

  private def forward(port: Int): Route = extractRequest { req =>
    val (path, extra) = req.uri.path.toString match {
      case full @ targetedPath(node, original) => (original, List(RawHeader("EskoCloud-Proxy-TargetPath", full), RawHeader("EskoCloud-Meta-SrvNode", node)))
      case other => (other, Nil)
    }
    val kept = req.headers.filter(h => h.lowercaseName.startsWith(HeaderConstants.ESKOCLOUD_LOW) || h.is("host") || h.is("accept") || h.is("cookie")) ++ extra
    req.header[UpgradeToWebSocket] match {
      case Some(upgrade) =>
        val wsr = WebSocketRequest(Uri(s"ws://127.0.0.1:$port$path"), kept.filter(_.lowercaseName.startsWith(HeaderConstants.ESKOCLOUD_LOW)))
        complete(upgrade.handleMessages(Http().webSocketClientFlow(wsr)))
      case None =>
        complete(Http().singleRequest(req.withUri(Uri(s"http://127.0.0.1:$port$path").withRawQueryString(req.uri.rawQueryString.getOrElse(""))).withHeaders(kept)))
    }
  }

  val route: Route = optionalHeaderValueByName(HeaderConstants.TOKEN) {
    case Some(`token`) =>
      host(ProxyApiConstants.PROXY) {
        get {
          path("session" / "current" / "info")(session(_._1)) ~
          path("session" / "current" / "prpl")(session(_._1.fields.getOrElse("prpl", JsNull))) ~
          path("id" / "current" / "info")(session(_._2)) ~
          path("id" / "current" / "prpl")(session(_._2.fields.getOrElse("prpl", JsNull)))
        } ~
        post {
          path("api" / "v1" / "target")(entity(as[JsObject])(r => complete(target(r)))) ~
          path("api" / "v1" / "target" / "validate")(entity(as[JsObject])(p => complete(validate(p))))
        }
      } ~
      extractHost(h => services.get(h).map(forward).getOrElse(complete(StatusCodes.BadGateway)))
    case _ => complete(StatusCodes.Unauthorized)
  }

  private val binding = Await.result(Http().bindAndHandle(route, "127.0.0.1", ProxyStandIn.port), 10.seconds)

  def stop(): Unit = Await.result(binding.unbind(), 10.seconds)
}

object ProxyStandIn {
  /** the proxy port that the Caller connects to */
  val port = 13000
}
