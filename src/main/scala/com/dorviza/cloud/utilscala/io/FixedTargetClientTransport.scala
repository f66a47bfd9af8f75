package com.dorviza.cloud.utilscala.io

import akka.actor.ActorSystem
import akka.http.scaladsl.model.headers.Host
import akka.http.scaladsl.model.{HttpHeader, HttpRequest, Uri}
import akka.http.scaladsl.settings.{ClientConnectionSettings, ConnectionPoolSettings}
import akka.http.scaladsl.{ClientTransport, Http}
import akka.stream.scaladsl.Flow
import akka.util.ByteString
import org.slf4j.LoggerFactory

import scala.collection.immutable.Seq
import scala.concurrent.Future

/**
  * A special ClientTransport that redirects all connections to a fixed alternative target.
  * In combination with a Host header override this can be used to redirect calls to another server.
  * @param wrapped the transport to wrap = default transport to use
  * @param host the target host to intercept all traffic to
  * @param port the target port to intercept all traffic to
  */
final case class FixedTargetClientTransport(wrapped : ClientTransport, host : String, port : Int) extends ClientTransport {
  private val eskoLog = LoggerFactory.getLogger(classOf[FixedTargetClientTransport])

  override def connectTo(_host: String, _port: Int, settings: ClientConnectionSettings)(implicit system: ActorSystem): Flow[ByteString, ByteString, Future[Http.OutgoingConnection]] = {
    eskoLog.debug("connecting to {}:{} via {}:{}", Array[AnyRef](_host, Int.box(_port), host, Int.box(port)): _*)
    // The requested _host and _port only reach the log; every connection goes to the fixed host
    // and port, while the request's Host header still names the original server.
    wrapped.connectTo(host, port, settings)
  }
}

/**
  * Builds connection pool settings whose transport sends all connections to a fixed host and port.
  */
object FixTargetSettings {
  /**
   * Returns a function so one set of defaults can yield pool settings for several targets, each
   * wrapping the default transport.
   */
  def apply(defaults : ConnectionPoolSettings) : (String, Int) => ConnectionPoolSettings = { (host : String, port : Int) =>
    defaults.withConnectionSettings(defaults.connectionSettings.withTransport(
        new FixedTargetClientTransport(defaults.connectionSettings.transport, host, port)))
  }
}

object FixTargetHelper {
  /**
    * makes the request URI absolute with the http scheme, taking the authority from the Host header
    * if the URI has none, and sets the Host header accordingly; everything else stays the same
    * @param req request to manipulate
    * @param headerOverrides headers that replace existing headers of the same name
   */
  def makeAbsolute(req: HttpRequest, headerOverrides : Seq[HttpHeader] = Nil): HttpRequest = {
    val hostHeaderO = req.header[Host]
    val uri: Uri = if (req.uri.authority.isEmpty) {
      if (hostHeaderO.isEmpty)
        throw new IllegalArgumentException("no authority defined in request")

      val hh = hostHeaderO.get
      req.uri.copy(scheme=Uri.httpScheme(false), authority=Uri.Authority(host = hh.host, port = hh.port))
    } else if (req.uri.scheme != "http") {
      req.uri.copy(scheme=Uri.httpScheme(false))
    } else req.uri

    // An existing Host header wins over the URI authority.
    val host = hostHeaderO.getOrElse(Host(uri.authority))
    val headerOverrideKeys = headerOverrides.iterator.map(_.lowercaseName).toSet
    // Host goes first and any old Host header is dropped; overrides replace same-named headers
    // regardless of case and are appended last.
    val headersWithHostAndMore = (host +: req.headers.filter(h => h.isNot(Host.lowercaseName) && !headerOverrideKeys.contains(h.lowercaseName))) ++ headerOverrides
    req.copy(uri = uri, headers = headersWithHostAndMore)
  }
}
