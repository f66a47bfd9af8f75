/*
 * Defines an Akka HTTP custom header that carries an API version on outgoing requests, plus a
 * shared default instance built from the default version check.
 */
package com.dorviza.cloud.utilscala.api

import akka.http.scaladsl.model.headers.CustomHeader
import com.dorviza.cloud.core.utiljava.core.http.HeaderConstants
import com.dorviza.cloud.core.utiljava.service.api.APIVersion

object APIVersionHeader {
  val defaultHeader: APIVersionHeader = APIVersionHeader(APIVersion.Check.DEFAULT)
}

case class APIVersionHeader(version: APIVersion) extends CustomHeader {
  override def name(): String = "EskoCloud-API"

  override def lowercaseName(): String = HeaderConstants.CLOUD_API_LOW

  override def renderInRequests(): Boolean = true

  /**
   * Rendering is request-only, so responses never carry this header.
   */
  override def renderInResponses(): Boolean = false

  /**
   * Evaluated on first use and then cached.
   */
  override lazy val value: String = version.asString()
}
