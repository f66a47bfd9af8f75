/*
 * Models a custom header that is rendered only in requests and carries a URI limited to scheme and
 * authority, and supplies directives to read it. The companion's apply validates the URI and
 * rejects it with IllegalArgumentException on any violation, and parse wraps that check in a Try.
 * typedAuthOrigin should run before extractAuthOrigin, because it swaps a raw header of the same
 * name for the typed instance that the typed lookup needs.
 */
package com.dorviza.cloud.utilscala.proxy

import akka.http.scaladsl.model.headers.ModeledCustomHeader
import akka.http.scaladsl.model.Uri
import akka.http.scaladsl.server.{Directive0, Directive1}
import com.dorviza.cloud.core.utiljava.core.http.HeaderConstants
import com.dorviza.cloud.utilscala.akka.MagneticHeaderCompanion
import com.dorviza.cloud.utilscala.akka.HttpExtensions._
import akka.http.scaladsl.server.Directives._

import scala.util.Try

/**
 * Contains origin of the service that created proxy request,
 * in format of scheme://host:port.
 */
final class AuthOrigin private (val uri: Uri) extends ModeledCustomHeader[AuthOrigin] {
  override def renderInRequests (): Boolean = true

  override def renderInResponses (): Boolean = false

  override val companion: AuthOrigin.type = AuthOrigin
  override def value (): String = uri.toString ()
}

object AuthOrigin
  extends MagneticHeaderCompanion[AuthOrigin] {

  def apply (source: Uri): AuthOrigin = {
    if (source.authority.isEmpty)
      throw new IllegalArgumentException("EskoCloud-Auth-Origin must contain authority")
    if (source.scheme.isEmpty)
      throw new IllegalArgumentException("EskoCloud-Auth-Origin must contain scheme")

    val normalized = source.authority.normalizedFor(source.scheme)
    if (source.authority != normalized)
      throw new IllegalArgumentException("EskoCloud-Auth-Origin cannot contain redundant port")

    /* Conservative approach: only allow header when it just contains
     * scheme and authority - not fragment, not path, not query. */
    val checked = Uri(scheme=source.scheme, authority=source.authority)
    if (source != checked)
      throw new IllegalArgumentException("EskoCloud-Auth-Origin header contained too much data, should only have scheme and authority")

    new AuthOrigin(source)
  }
  override def name: String = "EskoCloud-Auth-Origin"
  override def lowercaseName: String = HeaderConstants.AUTH_ORIGIN_LOW
  override def parse (value: String): Try[AuthOrigin] =
    Try { AuthOrigin( Uri(value) ) }

  /**
   * Parses current [[AuthOrigin]] into a proper header type.
   */
  val typedAuthOrigin: Directive0 = extractRequest.flatMap { req ⇒
    // Skipping headers that are already typed leaves a converted request untouched.
    req.headers.find(h ⇒ h.is(lowercaseName) && !h.isInstanceOf[AuthOrigin]) match {
      case None ⇒ pass
      case Some(h) ⇒
        // An invalid value throws here instead of producing a rejection.
        val authOriginHeader = apply(h.value)
        mapRequest(_.setHeader(authOriginHeader))
    }
  }

  val extractAuthOrigin: Directive1[Option[Uri]] = {
    optionalHeaderValueByType(magnet).map(_ map (_.uri))
  }
}
