/*
 * Models the proxy target path as a typed Akka HTTP header, in the same shape as the service node
 * header. The companion parses raw values, and the implicit magnet and find turn raw or typed
 * headers into TargetPathHeader.
 */
package com.dorviza.cloud.utilscala.proxy

import akka.http.scaladsl.model.HttpHeader
import akka.http.scaladsl.model.headers.{ModeledCustomHeader, ModeledCustomHeaderCompanion}
import akka.http.scaladsl.server.directives.HeaderMagnet
import com.dorviza.cloud.core.utiljava.service.proxy.ProxyHeaderConstants

import scala.reflect.ClassTag
import scala.util.Try

case class TargetPathHeader(path: String) extends ModeledCustomHeader[TargetPathHeader] {
  override val value: String = path

  override val companion = TargetPathHeader

  /**
   * With both flags true, Akka renders this header on outgoing requests and on responses.
   */
  override val renderInRequests = true
  override val renderInResponses = true
}

object TargetPathHeader extends ModeledCustomHeaderCompanion[TargetPathHeader] {
  override def name = "EskoCloud-Proxy-TargetPath"

  override def lowercaseName = ProxyHeaderConstants.TARGETPATH_LOW

  override def parse(value: String) = Try(new TargetPathHeader(value))

  implicit val TargetPathHeaderHeaderMagnet = new HeaderMagnet[TargetPathHeader] {
    def runtimeClass = classOf[TargetPathHeader]

    def classTag = ClassTag(runtimeClass)

    override def extractPF: PartialFunction[HttpHeader, TargetPathHeader] = {
      case h: TargetPathHeader => h
      case h if h.is(TargetPathHeader.lowercaseName) =>
        TargetPathHeader.parse(h.value()).get
    }
  }

  /**
   * The filter uses the same lowercase-name test as extractPF's second case, so extractPF is
   * defined for every header it passes. The map therefore never meets an unmatched case.
   */
  def find(headers: Seq[HttpHeader]): Option[TargetPathHeader] =
    headers.find(_.is(TargetPathHeader.lowercaseName)).map(h => TargetPathHeaderHeaderMagnet.extractPF(h))
}
