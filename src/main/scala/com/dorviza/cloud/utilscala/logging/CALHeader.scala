package com.dorviza.cloud.utilscala.logging

import akka.http.scaladsl.model.headers.{ModeledCustomHeader, ModeledCustomHeaderCompanion}
import akka.http.scaladsl.model.{HttpHeader, HttpResponse}
import akka.http.scaladsl.server.directives.HeaderMagnet
import com.dorviza.cloud.core.utiljava.service.proxy.ProxyHeaderConstants.CAL_LOW
import org.slf4j.event.Level

import scala.collection.immutable
import scala.util.Try

/**
 * A Custom Access Log header, to be sent in the response by a backend.
 * It can then be parsed by a frontend, and aggregated into a log line that will be output by the frontend,
 * not by the backend.
 *
 * Each time the response passes through `process`, the CAL is ticked down,
 * and it is only propagated further while it survives.
 *
 * @param cal the custom access log
 */
case class CALHeader(cal: CustomAccessLog) extends ModeledCustomHeader[CALHeader] with Product with Serializable {
  override val renderInRequests = false

  /**
   * Fixed when the header is built, so a CAL that no longer survives is left out of rendered
   * responses.
   */
  override val renderInResponses = cal.survives

  override lazy val value: String = CustomAccessLog.render(cal)

  override val companion: CALHeader.type = CALHeader

  def downTick: CALHeader = copy(cal.downTick)
}

object CALHeader extends ModeledCustomHeaderCompanion[CALHeader] {
  override def name = "EskoCloud-Meta-CAL"

  override def lowercaseName = CAL_LOW

  override def parse(value: String) = Try(new CALHeader(CustomAccessLog.parse(value)))

  implicit val CALHeaderHeaderMagnet = new HeaderMagnet[CALHeader] {
    override def runtimeClass = classOf[CALHeader]

    override def classTag = scala.reflect.ClassTag(runtimeClass)

    override def extractPF: PartialFunction[HttpHeader, CALHeader] = {
      case h: CALHeader => h
      // A malformed value makes .get throw, so extraction fails instead of skipping that header.
      case h if h.is(lowercaseName) => parse(h.value()).get
    }
  }

  def extract(headers: immutable.Seq[HttpHeader]): immutable.Seq[CALHeader] =
    // Filtering by name first guarantees the partial function is defined for every header it
    // receives.
    headers.filter(_.is(lowercaseName)).map(CALHeaderHeaderMagnet.extractPF)

  /**
   * Processes an HttpResponse coming from a backend, to extract a CAL header
   * and update (or delete) it before the response is sent upstream.
   *
   * @param resp the response
   * @return the new response, the log level, and an optional request URI
   */
  def process(resp: HttpResponse): (HttpResponse, Option[Level], Option[String]) = {
    val extraction = extract(resp.headers)
    // No CAL header means the response passes through unchanged, with no level or URI.
    if (extraction.isEmpty) {
      (resp, None, None)
    } else {
      //Decrement the TTL of the CAL headers, and filter out the dead ones
      val newHeaders = resp.headers.filter(_.isNot(lowercaseName)) ++ extraction.map {
        // Every CAL header is replaced by its ticked-down copy, and copies that die are dropped.
        _.downTick
      }.filter(_.cal.survives)
      val respOut = resp.copy(headers = newHeaders)
      //Take level and uri from the first active CAL
      val active = extraction.find(_.cal.isActive)
      val level = active.flatMap(_.cal.level)
      val uri = active.flatMap(_.cal.uri)
      (respOut, level, uri)

    }
  }
}
