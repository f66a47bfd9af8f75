/*
 * Models an internal Akka HTTP header carrying a map of MDC values; it is never rendered in
 * requests or responses, and its companion cannot parse one from text.
 */
package com.dorviza.cloud.utilscala.logging

import akka.http.scaladsl.model.headers.ModeledCustomHeader
import com.dorviza.cloud.utilscala.akka.MagneticHeaderCompanion

import scala.util.Try

private case class AccessLogMDCHeader(mdc: Map[String, String]) extends ModeledCustomHeader[AccessLogMDCHeader] {
  override def companion = AccessLogMDCHeader
  override def renderInRequests() = false
  override def renderInResponses() = false
  /**
   * The value is only the header name; the map travels in the mdc field.
   */
  override def value(): String = AccessLogMDCHeader.name
}

private object AccessLogMDCHeader extends MagneticHeaderCompanion[AccessLogMDCHeader] {
  override val name: String = "Internal-Proxy-AccessLogMDCHeader"
  override val lowercaseName: String = name.toLowerCase
  // Parsing is not supported: always yields a Failure
  override def parse(value: String) = Try { ??? }
}
