/*
 * Wraps a token string as an Akka HTTP custom header, built lazily and rendered in both requests
 * and responses.
 */
package com.dorviza.cloud.utilscala.proxy

import akka.http.scaladsl.model.HttpHeader
import akka.http.scaladsl.model.headers.CustomHeader
import com.dorviza.cloud.core.utiljava.core.http.HeaderConstants

case class EskoToken(token: String) { self =>
  /**
   * Built once per token and sent in both requests and responses.
   */
  lazy val header: HttpHeader = new CustomHeader {
    override val renderInRequests  = true
    override val renderInResponses = true
    override def name: String          = "EskoCloud-Token"
    override def lowercaseName: String = HeaderConstants.TOKEN_LOW
    // self names the outer case class, since this here would mean the anonymous header itself.
    override def value(): String = self.token
  }
}
