package com.dorviza.cloud.utilscala.akka

import java.net.InetSocketAddress
import akka.http.scaladsl.HttpExt
import akka.http.scaladsl.model.ws.{Message, WebSocketRequest, WebSocketUpgradeResponse}
import scala.concurrent.Future
import akka.stream._
import akka.stream.TLSProtocol.{SslTlsInbound, SslTlsOutbound}
import akka.util.ByteString
import akka.http.scaladsl.Http
import scala.collection.immutable.Seq
import akka.http.scaladsl.model.{HttpHeader, HttpMessage}
import akka.stream.scaladsl.{Flow, Keep, TLS, TLSPlacebo, Tcp}

object HttpExtensions {

  implicit class HttpHeadersExtensions(val headers: Seq[HttpHeader]) extends AnyVal {

    /**
      * Check whether the headers contain a header with the given name.
      * The name is matched case-insensitively.
      * Speed is O(n).
      */
    def containsName(name: String):Boolean = {
      // HttpHeader.is compares against the header's lowercase name, so the argument is lowered
      // first to make the match case-insensitive.
      val lowerName = name.toLowerCase
      headers.find(_.is(lowerName)).isDefined
    }
  }

  implicit class HttpRequestExtensions[M<:HttpMessage](val request: M) extends AnyVal {

    /**
      * Add extra headers. If a header with the same name already exists it is replaced.
      * Speed is O(n+m)).
      */
    def setHeaders(headers: Seq[HttpHeader]): request.Self = {
      // An empty list returns the request unchanged and skips building the name set.
      if(headers.isEmpty) {
        request.self
      }
      else {
        // Only existing request headers are filtered, so two entries with the same name in the new
        // list are both kept.
        val names = headers.map(_.lowercaseName).toSet[String]
        val otherHeaders = request.headers.filterNot(h => names.contains(h.lowercaseName))
        // Replacement headers go after the untouched ones, so the original header order is not
        // preserved.
        request.withHeaders(otherHeaders ++ headers)
      }
    }

    /**
      * Add a header. If a header with the same name already exists it is replaced.
      * Speed is O(n)).
      */
    def setHeader(header: HttpHeader):request.Self = {
      val lc = header.lowercaseName
      val otherHeaders = request.headers.filterNot(_.is(lc))
      request.withHeaders(otherHeaders :+ header)
    }
  }

  implicit class HttpExtExtensions(val http: HttpExt) extends AnyVal {
    private def getSystemExecTcpExt = {
      val system = http.system
      val exec = system.dispatcher
      val tcp = Tcp(system)
      val settings = akka.http.scaladsl.settings.ClientConnectionSettings(system)
      (system, exec, tcp, settings)
    }

    /**
      * Similar to http.webSocketClientFlow(wsr), however instead of connecting to the target addressed
      * by the wsr object, connect to the given address:port and negotiate a websocket connection with
      * the target addressed by wsr.
      */
    def divertedWebSocketFlow(address: String, port: Int, wsr:WebSocketRequest)
    : Flow[Message, Message, Future[WebSocketUpgradeResponse]] = {
      val (_, exec, tcp, settings) = getSystemExecTcpExt
      val clientLayer = http.webSocketClientLayer(wsr)
      // TLSPlacebo has the same shape as a real TLS stage, which lets the plain-text path reuse
      // the same join as the secure one.
      val fakeTLS = TLSPlacebo()
      val tcpLayer = tcp.outgoingConnection(new InetSocketAddress(address, port), connectTimeout = settings.connectingTimeout, idleTimeout = settings.idleTimeout)
      val helper : Flow[SslTlsOutbound, SslTlsInbound, Future[Http.OutgoingConnection]] =
                // The TLS stage's own value is dropped. A failed TCP connect fails this future on
                // the system dispatcher.
                fakeTLS.joinMat(tcpLayer)((_, tcpConnFuture) => tcpConnFuture.map{tcpConn => Http.OutgoingConnection(tcpConn.localAddress, tcpConn.remoteAddress)}(exec))
      // Keep.left exposes only the upgrade response, so the connection addresses are not visible
      // to callers.
      clientLayer.joinMat[Future[Http.OutgoingConnection], Future[WebSocketUpgradeResponse]](helper)(Keep.left)
    }

    /**
      * Similar to http.webSocketClientFlow(wsr), however instead of connecting to the target addressed
      * by the wsr object, connect to the given address:port and negotiate a wss (secure websocket) connection with
      * the target addressed by wsr.
      */
    def divertedWebSocketSecureFlow(address: String, port: Int, wsr:WebSocketRequest)
    : Flow[Message, Message, Future[WebSocketUpgradeResponse]] = {
      val (_, exec, tcp, settings) = getSystemExecTcpExt
      val clientLayer = http.webSocketClientLayer(wsr)
      val clientContext = http.defaultClientHttpsContext
      // The host of wsr is given for SNI and for the check of the server's certificate.
      val tls = TLS(clientContext.sslContext, clientContext.sslConfig, clientContext.firstSession, Client,
        hostInfo = Some(wsr.uri.authority.host.address -> wsr.uri.effectivePort))
      val tcpLayer = tcp.outgoingConnection(new InetSocketAddress(address, port), connectTimeout = settings.connectingTimeout, idleTimeout = settings.idleTimeout)
      val helper : Flow[SslTlsOutbound, SslTlsInbound, Future[Http.OutgoingConnection]] =
        tls.joinMat(tcpLayer)((_, tcpConnFuture) => tcpConnFuture.map{tcpConn => Http.OutgoingConnection(tcpConn.localAddress, tcpConn.remoteAddress)}(exec))
      clientLayer.joinMat[Future[Http.OutgoingConnection], Future[WebSocketUpgradeResponse]](helper)(Keep.left)
    }
  }

}
