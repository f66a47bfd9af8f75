/*
 * Defines a typed Akka HTTP header holding a service node string. Its companion parses raw values,
 * and an implicit magnet lets header directives extract it. Both the magnet and find accept either
 * an already typed header or a raw one whose lowercase name matches, and return a
 * ServiceNodeHeader.
 */
package com.dorviza.cloud.utilscala.proxy

import akka.http.scaladsl.model.HttpHeader
import akka.http.scaladsl.model.headers.{ModeledCustomHeader, ModeledCustomHeaderCompanion}
import akka.http.scaladsl.server.directives.HeaderMagnet
import com.dorviza.cloud.core.utiljava.service.proxy.ProxyHeaderConstants

import scala.reflect.ClassTag
import scala.util.Try

/**
 * Custom header carrying the service node, rendered in both requests and responses.
 */

case class ServiceNodeHeader(node: String) extends ModeledCustomHeader[ServiceNodeHeader] {
  override val value: String = node

  override val companion = ServiceNodeHeader

  override val renderInRequests = true
  override val renderInResponses = true
}

object ServiceNodeHeader extends ModeledCustomHeaderCompanion[ServiceNodeHeader] {
  override def name = "EskoCloud-Meta-SrvNode"

  override def lowercaseName = ProxyHeaderConstants.SRVNODE_LOW

  override def parse(value: String) = Try(new ServiceNodeHeader(value))

  implicit val ServiceNodeHeaderHeaderMagnet = new HeaderMagnet[ServiceNodeHeader] {
    def runtimeClass = classOf[ServiceNodeHeader]

    def classTag = ClassTag(runtimeClass)

    override def extractPF: PartialFunction[HttpHeader, ServiceNodeHeader] = {
      case h: ServiceNodeHeader => h
      // Headers read from the wire can arrive untyped, so matching by lowercase name lets the
      // magnet convert them. Calling get rethrows any parse failure instead of skipping the
      // header.
      case h if h.is(ServiceNodeHeader.lowercaseName) =>
        ServiceNodeHeader.parse(h.value()).get
    }
  }

  /**
   * Only the first matching header is returned, and the result is None when no header matches.
   */
  def find(headers: Seq[HttpHeader]): Option[ServiceNodeHeader] =
    headers.find(_.is(ServiceNodeHeader.lowercaseName)).map(h => ServiceNodeHeaderHeaderMagnet.extractPF(h))
}
