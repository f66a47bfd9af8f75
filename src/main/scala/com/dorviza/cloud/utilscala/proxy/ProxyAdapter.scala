package com.dorviza.cloud.utilscala.proxy

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.headers.{Host, RawHeader}
import akka.http.scaladsl.model.ws._
import akka.http.scaladsl.model.{HttpHeader, HttpRequest, HttpResponse, Uri}
import akka.http.scaladsl.settings.ConnectionPoolSettings
import akka.http.scaladsl.util.FastFuture
import akka.stream.scaladsl.Flow
import com.dorviza.cloud.core.utiljava.core.http.HeaderConstants
import com.dorviza.cloud.core.utiljava.service.Service
import com.dorviza.cloud.core.utiljava.service.api.APIVersion
import com.dorviza.cloud.utilscala.akka.ControlInverter
import com.dorviza.cloud.utilscala.akka.HttpExtensions._
import com.dorviza.cloud.utilscala.api.{APIVersionHeader, APIVersionTools}
import com.dorviza.cloud.utilscala.io.{FixTargetHelper, FixTargetSettings}
import com.dorviza.cloud.utilscala.proxy.UtilProxyConfig._
import org.slf4j.MDC

import scala.collection.immutable
import scala.concurrent.{ExecutionContextExecutor, Future}
import scala.util.Try

/**
  * The base trait of the various session/service assigned flavours of BoundCaller
  */
sealed trait Caller {
  implicit val system: ActorSystem
  /**
   * This dispatcher runs the flatMap in call.
   */
  final protected[this] implicit def exec: ExecutionContextExecutor = system.dispatcher

  /**
    * Assigns a service to the BoundCaller. The resulting BoundCaller will
    * automatically address the bound service. This can be overriden
    * by assigning a new service or unbinding the service.
    */
  def bindService(service: Service): ServiceCaller

  /**
    * Assigns a session/auth headers to the BoundCaller. The resulting Boundcaller will
    * automatically add the bound authorisation headers to any outgoing requests. This can be overriden
    * by assigning new auth headers or unbinding them.
    */
  def bindSession(session: AuthHeaders): SessionBound

  def call(req: HttpRequest): Future[HttpResponse]

  /**
    * Initiate a websocket connection via the proxy.
    */
  def websocket(wsr: WebSocketRequest): Flow[Message, Message, Future[WebSocketUpgradeResponse]]
}

/**
  * The Caller is bound to both a Session/Auth header and a Service
  */
sealed trait SessionBoundServiceCaller extends SessionBound with ServiceCaller {
  override def unbindService(): SessionBound

  override def unbindSession(): ServiceCaller

  /**
   * Rebinding goes through unbind first, so a caller holds one service and one session at a time;
   * nothing stacks.
   */
  override def bindService(service: Service): SessionBoundServiceCaller = unbindService().bindService(service)

  override def bindSession(session: AuthHeaders): SessionBoundServiceCaller = unbindSession().bindSession(session)
}

/**
  * The Caller is bound to Session/Auth header
  */
sealed trait SessionBound extends Caller {
  override def bindService(service: Service): SessionBoundServiceCaller

  def unbindSession(): Caller

  override def bindSession(session: AuthHeaders): SessionBound = unbindSession().bindSession(session)
}

/**
  * The Caller is bound to a Service
  */
sealed trait ServiceCaller extends Caller {
  override def bindSession(session: AuthHeaders): SessionBoundServiceCaller

  def unbindService(): Caller

  override def bindService(service: Service): ServiceCaller = unbindService().bindService(service)
}

/**
  * The Proxy Adapter handles composing http request with auth headers and service host information
  * to direct messages to particular micro-services via the proxy.
  */
private class ProxyAdapter(token: EskoToken, proxy: (String, Int))(implicit override val system: ActorSystem) extends Caller {

  /**
   * Lazy, so pool settings are built on first use; every request is pinned to the proxy host and
   * port.
   */
  lazy private val proxyConnectionSettings = FixTargetSettings(ConnectionPoolSettings(system))(proxy._1, proxy._2)

  import ProxyAdapter._

  protected[this] val http = Http(system)
  private implicit val config = system.settings.config
  private val versionHeader = new APIVersionHeader(callerAPIVersionBaseline)

  /** Full-Access Caller */
  private class SessionBoundServiceCallerImpl(service: Service, session: AuthHeaders) extends SessionBoundServiceCaller {
    override implicit val system = ProxyAdapter.this.system
    private val serviceBinder = ProxyAdapter.bindService(service)
    private val sessionBinder = ProxyAdapter.bindSession(session)

    override def unbindService(): SessionBound = new SessionBoundImpl(session)

    override def unbindSession(): ServiceCaller = new ServiceCallerImpl(service)

    /**
     * The session binder runs last, so its headers win over any same-named header the service step
     * wrote.
     */
    override def call(req: HttpRequest) = ProxyAdapter.this.call(sessionBinder(serviceBinder(req)))

    override def websocket(wsr: WebSocketRequest) = {
      val newWSR = writeSession(writeService(wsr, service), session)
      ProxyAdapter.this.websocket(newWSR)
    }
  }

  /**
    * SessionBound Caller
    */
  private class SessionBoundImpl(session: AuthHeaders) extends SessionBound {
    override implicit val system = ProxyAdapter.this.system
    private val sessionBinder = ProxyAdapter.bindSession(session)

    override def bindService(service: Service): SessionBoundServiceCaller = new SessionBoundServiceCallerImpl(service, session)

    /**
     * Unbinding the last binding returns the shared outer adapter, not a new instance.
     */
    override def unbindSession(): Caller = ProxyAdapter.this

    override def call(req: HttpRequest) = ProxyAdapter.this.call(sessionBinder(req))

    override def websocket(wsr: WebSocketRequest) = {
      val newWSR = writeSession(wsr, session)
      ProxyAdapter.this.websocket(newWSR)
    }
  }

  /**
    * ServiceCaller
    */
  private class ServiceCallerImpl(service: Service) extends ServiceCaller {
    override implicit val system = ProxyAdapter.this.system
    private val serviceBinder = ProxyAdapter.bindService(service)

    override def bindSession(session: AuthHeaders): SessionBoundServiceCaller = new SessionBoundServiceCallerImpl(service, session)

    override def unbindService(): Caller = ProxyAdapter.this

    override def call(req: HttpRequest) = ProxyAdapter.this.call(serviceBinder(req))

    override def websocket(wsr: WebSocketRequest) = {
      val newWSR = writeService(wsr, service)
      ProxyAdapter.this.websocket(newWSR)
    }
  }

  private val headerOverrides = Vector(token.header)

  /**
    * Basic call method that adds the token, request id and API version headers
    * and sends the request via the proxy
    */
  override def call(req: HttpRequest): Future[HttpResponse] = {
    val headers = req.headers
    val reqIdHeaderO = reqIdHeaderCheck(headers)

    // The version check yields a Try; a failure becomes a failed future and no request is sent.
    FastFuture(APIVersionTools.needsAPIVersionUpdate(versionHeader.version, APIVersion.AddMode.BASELINE)(headers)).
      flatMap { needsVersionHeader =>
        // The token header is always added. The request id is added only when MDC holds one and
        // the request lacks it. The version header is added only when the check asks for it.
        val newReq = FixTargetHelper.makeAbsolute(req,
          if (needsVersionHeader) headerOverrides ++ reqIdHeaderO :+ versionHeader
          else headerOverrides ++ reqIdHeaderO
        )
        http.singleRequest(newReq, settings = proxyConnectionSettings)
      }
  }

  override def bindService(service: Service): ServiceCaller = new ServiceCallerImpl(service)

  override def bindSession(session: AuthHeaders): SessionBound = new SessionBoundImpl(session)

  override def websocket(wsr: WebSocketRequest) = {
    // The .get makes a failed version check throw here, synchronously, instead of returning a
    // failed flow.
    val newWSR = websocketPreflight(wsr, token, versionHeader).get
    http.divertedWebSocketFlow(proxy._1, proxy._2, newWSR)
  }

}

object ProxyAdapter {

  /**
   * The Host header is built once and reused for every request passed through the returned
   * function.
   */
  def bindService[T](service: Service): HttpRequest => HttpRequest =  {
    val host = Host(service.hostname)
    writeService(_: HttpRequest, host)
  }

  def writeService(req: HttpRequest, service: Service): HttpRequest = {
    writeService(req, Host(service.hostname))
  }

  /**
    * Overwrites existing Host headers or adds the Host header
    */
  private[ProxyAdapter] def writeService(req: HttpRequest, service: Host): HttpRequest = {
    // Any existing Host header, matched by lowercase name, is dropped, so the request always
    // carries exactly one Host, placed first.
    val newHeaders = service +: req.headers.filter(h => service.isNot(h.lowercaseName))
    req.withHeaders(newHeaders)
  }

  def bindSession[T](session: AuthHeaders): HttpRequest => HttpRequest = writeSession(_: HttpRequest, session)

  def writeSession(req: HttpRequest, session: AuthHeaders): HttpRequest = {
    // Session headers replace every request header of the same name and are appended, so a rebound
    // session fully overrides earlier auth headers.
    val newHeaders = req.headers.filter(h => session.headers.forall(_.isNot(h.lowercaseName))) ++ session.headers
    req.withHeaders(newHeaders)
  }

  /**
    * Populate the header overrides for websocket requests and force the ws scheme
    */
  private[ProxyAdapter] def websocketPreflight(wsr: WebSocketRequest, token: EskoToken, apiVersion: APIVersionHeader): Try[WebSocketRequest] = {

    val reqIdHeaderO = reqIdHeaderCheck(wsr.extraHeaders)

    APIVersionTools.needsAPIVersionUpdate(apiVersion.version, APIVersion.AddMode.BASELINE)(wsr.extraHeaders).
      map { needsAPIVersionUpdate =>
        // Option guards a null scheme. Every scheme other than "ws", including "wss" or none, is
        // forced to "ws".
        val uri = Option(wsr.uri.scheme) match {
          case Some("ws") => wsr.uri
          case _          => wsr.uri.copy(scheme = "ws")
        }

        // A caller-supplied token header, and the version header when it is being replaced, are
        // removed first so they are not sent twice.
        val newHeaders = wsr.extraHeaders
          .filterNot(h => h.is(token.header.lowercaseName) || (needsAPIVersionUpdate && h.is(apiVersion.lowercaseName)))
          .++(reqIdHeaderO)
          .++( if (needsAPIVersionUpdate) List(token.header, apiVersion)
               else               List(token.header)
             )
        wsr.copy(uri = uri, extraHeaders = newHeaders)
      }
  }

  private[ProxyAdapter] def writeService(wsr: WebSocketRequest, service: Service): WebSocketRequest = {
    // Websockets carry the service in the URI authority rather than a Host header; only the
    // hostname is kept, so any port on the URI is dropped.
    val uri = wsr.uri.withAuthority(Uri.Authority(Uri.Host(service.hostname)))
    wsr.copy(uri = uri)
  }

  private[ProxyAdapter] def writeSession(wsr: WebSocketRequest, session: AuthHeaders): WebSocketRequest = {
    val newHeaders = wsr.extraHeaders.filter(h => session.headers.forall(_.isNot(h.lowercaseName))) ++ session.headers
    wsr.copy(extraHeaders = newHeaders)
  }

  def reqIdHeaderCheck(req: immutable.Seq[HttpHeader]): Option[HttpHeader] = {
    // MDC returns null when no request id is set, and then no header is added. It is also skipped
    // if the headers already contain one.
    val reqId: String = MDC.get("EskoCloud-Auth-ReqId")
    if (reqId != null && !req.exists(_.is(HeaderConstants.REQID_LOW))) {
      Some(RawHeader("EskoCloud-Auth-ReqId", reqId))
    } else None
  }

}

/** Factory for obtaining a [[Caller]] */
object Caller {

  /**
    * Create a new Proxy Adapter instance and register it as a singleton
    * with the ControlInverter (if it isn't already).
    */
  def apply()(implicit system: ActorSystem): Caller = {
    val ci = ControlInverter()
    val env = EnvProvider()
    ci.binding[Caller]() {
      // The proxy port is fixed at 13000; only the proxy host comes from the environment.
      new ProxyAdapter(env.token, (env.proxy, 13000))
    }
  }
}
