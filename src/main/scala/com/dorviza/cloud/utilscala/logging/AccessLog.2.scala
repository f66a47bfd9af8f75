package com.dorviza.cloud.utilscala.logging

import akka.http.scaladsl.model.headers.ModeledCustomHeader
import com.dorviza.cloud.utilscala.akka.MagneticHeaderCompanion

import scala.collection.immutable.Map
import scala.util.Try

/**
 * Internal-only carrier for an MDC map; both render flags are false, so it never reaches the wire
 * in either direction.
 */
private case class AugmentAccessLogMDCHeader(mdc: Map[String, String]) extends ModeledCustomHeader[AugmentAccessLogMDCHeader] {
  /**
   * The rendered value is the header name, not the map contents.
   */
  override def value(): String = AugmentAccessLogMDCHeader.name
  override def companion: AugmentAccessLogMDCHeader.type = AugmentAccessLogMDCHeader
  override def renderInRequests(): Boolean = false

  override def renderInResponses(): Boolean = false
}

private object AugmentAccessLogMDCHeader extends MagneticHeaderCompanion[AugmentAccessLogMDCHeader] {
  override def parse(value: String): Try[Nothing] = Try{???}

  override val name: String = "Internal-Proxy-AugmentAccessLogMDCHeader"
  /**
   * Derived from name, e.g. "internal-proxy-augmentaccesslogmdcheader".
   */
  override val lowercaseName: String = name.toLowerCase

}

/**
  * Internal header carrying the API endpoint for access logging; it is never rendered in requests or responses.
  */
case class AccessLogApiEndpointHdr(value: String) extends ModeledCustomHeader[AccessLogApiEndpointHdr] {
  override def companion: AccessLogApiEndpointHdr.type = AccessLogApiEndpointHdr
  override def renderInRequests(): Boolean = false
  override def renderInResponses(): Boolean = false
}

object AccessLogApiEndpointHdr extends MagneticHeaderCompanion[AccessLogApiEndpointHdr] {
  override def parse(value: String): Try[Nothing] = Try { ??? }

  /**
   * Builds the header directly from the given endpoint string.
   */
  override def apply(value: String): AccessLogApiEndpointHdr = new AccessLogApiEndpointHdr(value)

  override val name: String = "Internal-Util-AccessLogApiEndpointHdr"
  override val lowercaseName: String = name.toLowerCase
}
