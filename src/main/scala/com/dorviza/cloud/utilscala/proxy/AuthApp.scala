package com.dorviza.cloud.utilscala.proxy

import akka.http.scaladsl.model.headers.ModeledCustomHeader
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server._
import com.dorviza.cloud.core.utiljava.core.http.HeaderConstants
import com.dorviza.cloud.utilscala.akka.HttpExtensions._
import com.dorviza.cloud.utilscala.akka.MagneticHeaderCompanion
import org.slf4j.{ Logger, LoggerFactory }

import scala.util.Try

/**
 * Validation runs in the constructor, so no AuthApp instance can exist with a value that fails
 * appPattern.
 */
final class AuthApp private (override val value: String) extends ModeledCustomHeader[AuthApp] {
  override def renderInRequests(): Boolean = true
  override def renderInResponses(): Boolean = false
  if (!HeaderConstants.appPattern.matcher(value).matches()) {
    AuthApp.eskoLog.debug("app value not permitted {}", value)
    throw new IllegalArgumentException("app value not permitted")
  }
  override val companion: AuthApp.type = AuthApp

}
object AuthApp extends MagneticHeaderCompanion[AuthApp] {
  private val eskoLog: Logger = LoggerFactory.getLogger(classOf[AuthApp])

  override def name: String = "EskoCloud-Auth-App"
  override def lowercaseName: String = HeaderConstants.AUTH_APP_LOW
  /**
   * Wraps construction so a rejected value becomes a Failure instead of an exception; apply below
   * throws.
   */
  override def parse(value: String) = Try(new AuthApp(value))
  override def apply(value: String): AuthApp = new AuthApp(value)

  /** Directive which looks for an auth-app header in the request that is not yet an AuthApp
    * instance and, if one was found, sets it again as an AuthApp header. This will effectively
    * normalize the typename of this header to our implementation.
    */
  val typedAuthApp: Directive0 = extractRequest.flatMap { req =>
    // Already-typed headers are skipped, so a request that has been normalized is left unchanged.
    req.headers.find(h => h.is(lowercaseName) && !h.isInstanceOf[AuthApp]) match {
      case None =>
        pass
      case Some(h) =>
        // Throws IllegalArgumentException when the raw value fails appPattern, so a bad value
        // fails the directive rather than passing through.
        val authAppHeader = AuthApp(h.value)
        mapRequest(_.setHeader(authAppHeader))
    }
  }

  val extractAuthApp: Directive1[Option[String]] = optionalHeaderValueByType[AuthApp](magnet).map(_.map(_.value))

}
