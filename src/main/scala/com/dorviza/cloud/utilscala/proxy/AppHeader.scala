/*
 * Models the app request header as a typed akka-http header that rejects values failing
 * HeaderConstants.appPattern. The typedAppHeader directive replaces a raw header of the same name
 * with an AppHeader before inner routes run, so that extractAppHeader, which looks the header up
 * by type through magnet, can then find it.
 */
package com.dorviza.cloud.utilscala.proxy

import com.dorviza.cloud.core.utiljava.core.http.HeaderConstants
import HeaderConstants.APP_LOW
import akka.http.scaladsl.model.headers.ModeledCustomHeader
import akka.http.scaladsl.server.Directive
import com.dorviza.cloud.utilscala.akka.MagneticHeaderCompanion
import com.dorviza.cloud.utilscala.akka.HttpExtensions.HttpRequestExtensions
import org.slf4j.{Logger, LoggerFactory}

import scala.util.Try

final class AppHeader(override val value: String) extends ModeledCustomHeader[AppHeader] {
  // The check runs in the constructor, so apply throws IllegalArgumentException on a bad value
  // while parse returns it as a Failure.
  if (!HeaderConstants.appPattern.matcher(value).matches()) {
    AppHeader.eskoLog.debug("app value not permitted {}", value)
    throw new IllegalArgumentException("app value not permitted")
  }
  override val companion = AppHeader
  override def renderInRequests: Boolean = true
  override def renderInResponses: Boolean = false
}

/** Companion of the app header, with directives to retype and extract it */
object AppHeader extends MagneticHeaderCompanion[AppHeader] {
  private val eskoLog: Logger = LoggerFactory.getLogger(classOf[AppHeader])

  override def name: String = "EskoCloud-App"
  override def lowercaseName:String = APP_LOW
  override def parse(value: String): Try[AppHeader] = Try(new AppHeader(value))
  override def apply(value: String): AppHeader = new AppHeader(value)

  import akka.http.scaladsl.server.Directives._

  val typedAppHeader: Directive[Unit] = extractRequest flatMap { req ⇒
    // Headers already typed as AppHeader are skipped, so a request retyped once passes through
    // unchanged.
    req.headers.find (h ⇒ h.is(lowercaseName) && !h.isInstanceOf[AppHeader]) match {
      case None ⇒ pass
      case Some(h) ⇒
        val appHeader = AppHeader(h.value)
        mapRequest(_.setHeader(appHeader))
    }
  }

  /**
    * Extracts the App header value from a request
    */
  val extractAppHeader: Directive[Tuple1[Option[String]]] = optionalHeaderValueByType(magnet).map(_.map(_.value))
}
