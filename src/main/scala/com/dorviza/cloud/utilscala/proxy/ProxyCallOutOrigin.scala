/*
 * Models a custom HTTP request header whose value is a URI cut down to scheme and authority.
 * Incoming header text goes through parse, which refuses any extra parts, while code building the
 * header calls apply, which drops them.
 */
package com.dorviza.cloud.utilscala.proxy

import akka.http.scaladsl.model.Uri
import akka.http.scaladsl.model.headers.ModeledCustomHeader
import com.dorviza.cloud.core.utiljava.service.proxy.ProxyHeaderConstants
import com.dorviza.cloud.utilscala.akka.MagneticHeaderCompanion

import scala.util.Try

/**
  * Our EskoCloud-Proxy-CallOut-Origin
  *
  */
object ProxyCallOutOrigin extends MagneticHeaderCompanion[ProxyCallOutOrigin] {
  override def name: String = "EskoCloud-Proxy-CallOut-Origin"

  override def lowercaseName: String = ProxyHeaderConstants.PROXY_CALLOUT_ORIGIN_LOW

  override def parse(value: String): Try[ProxyCallOutOrigin] = Try {
    val in: Uri = Uri.apply(value)
    val checked: Uri = Uri.apply(in.scheme, in.authority)
    if (in != checked) throw new IllegalArgumentException("EskoCloud-Proxy-CallOut-Origin header contained too much data, should only have scheme and authority")
    apply(checked)
  }

  def apply(source: Uri): ProxyCallOutOrigin = {
    // A relative value like /x has no authority and is refused.
    if (source.authority.isEmpty) throw new IllegalArgumentException("EskoCloud-Proxy-CallOut-Origin must at least contain authority and ideally scheme")
    val checked: Uri = Uri.apply(source.scheme, source.authority)
    if (source != checked) new ProxyCallOutOrigin(checked) else new ProxyCallOutOrigin(source)
  }

}

/**
 * The private constructor leaves apply as the only way to build an instance.
 */
final class ProxyCallOutOrigin private (val origin: Uri) extends ModeledCustomHeader[ProxyCallOutOrigin] {
  override def renderInRequests() = true
  /**
   * Only rendered in requests, never in responses.
   */
  override def renderInResponses() = false
  override val companion = ProxyCallOutOrigin
  override def value(): String = origin.toString
}
