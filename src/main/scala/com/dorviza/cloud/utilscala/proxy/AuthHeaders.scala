/*
 * Gathers a request's headers whose lowercase name starts with the auth prefix, derives narrower
 * or renamed sets from them, and strips them from a request.
 */
package com.dorviza.cloud.utilscala.proxy

import akka.http.scaladsl.model.{ HttpHeader, HttpRequest }
import akka.http.scaladsl.model.headers.RawHeader
import com.dorviza.cloud.core.utiljava.core.http.HeaderConstants

import scala.collection.immutable

case class AuthHeaders(headers: immutable.Seq[HttpHeader]) {
  def reqIdHeaderOnly: AuthHeaders = unsigned
  /**
   * Keeps only request-id, auth-origin and auth-app headers; reqIdHeaderOnly returns this same
   * set.
   */
  def unsigned: AuthHeaders = AuthHeaders(
    headers.filter(h => h.is(AuthHeaders.reqid) || h.is(AuthOrigin.lowercaseName) || h.is(AuthApp.lowercaseName))
  )

  lazy val upgrade: AuthHeaders = AuthHeaders(
    headers.map { h =>
      // The id-key header is re-emitted as a previous-id-key raw header with its value kept.
      if (h.is(HeaderConstants.ID_KEY_LOW))
        RawHeader("EskoCloud-Auth-Previous-Id-Key", h.value)
      else
        h
    }
  )

  def isSigned: Boolean = headers.exists(_.is(HeaderConstants.SIGN_KEY_LOW))
}

object AuthHeaders {
  private val prefix = HeaderConstants.AUTH_PREFIX_LOW
  private[AuthHeaders] val reqid = HeaderConstants.REQID_LOW

  def apply(req: HttpRequest): AuthHeaders = {
    AuthHeaders(req.headers.filter(_.lowercaseName.startsWith(prefix)))
  }

  /**
   * Inverse of apply: keeps exactly the headers apply would drop.
   */
  def filterOutHeaders(req: HttpRequest): HttpRequest = {
    req.withHeaders(req.headers.filterNot(_.lowercaseName.startsWith(prefix)))
  }
}
