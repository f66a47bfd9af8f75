/*
 * Provides Akka HTTP directives that write one access-log line per request, and let inner routes
 * pass logging data back to that line through internal response headers. log wraps a route, sets
 * the MDC from the request's auth header plus a base map, and times the route. In mapResponse it
 * builds a four-placeholder message followed by structured logdata entries, then logs under an MDC
 * taken from the two MDC headers. ctxMDCAsAccessLogMDC, augmentAccessLogMDC and
 * AccessLogApiEndpointHdr only affect the line when used inside the route that log wraps, because
 * log reads their headers from the finished response.
 */
package com.dorviza.cloud.utilscala.logging

import akka.http.scaladsl.model.headers.{Cookie, ModeledCustomHeader, `Raw-Request-URI`}
import akka.http.scaladsl.server.{Directive, Directive0}
import akka.http.scaladsl.server.Directive.addByNameNullaryApply
import akka.http.scaladsl.server.Directives._
import com.dorviza.cloud.core.jvm.agent.client.java.LoggingClient
import com.dorviza.cloud.core.jvm.agent.scalaclient._
import com.dorviza.cloud.core.utiljava.core.http.HeaderConstants
import com.dorviza.cloud.core.utiljava.logging.LogUtils
import com.dorviza.cloud.utilscala.akka.AdvancedDirectives._
import com.dorviza.cloud.utilscala.akka.HttpExtensions._
import com.dorviza.cloud.utilscala.akka.MagneticHeaderCompanion
import org.slf4j.{Logger, LoggerFactory}
import org.slf4j.event.Level
import spray.json.DefaultJsonProtocol

import collection.JavaConverters._
import com.dorviza.cloud.utilscala.logging.EskoLogging.{SLF4JExt, checkAuthHeader, mdcExtractAkka, updateMDC}

import scala.collection.mutable
import scala.util.Try
import spray.json._

object AccessLog extends DefaultJsonProtocol {
  private val reqHost_key = "ec_s@al-req-host"
  private val reqMethod_key = "ec_s@al-req-method"
  private val reqUri_key = "ec_s@al-req-uri"
  private val reqSize_key = "ec_i@al-req-size"

  private val reqAddress_key = "ec_id@al-req-addr"
  private val reqHeader_key = "ec_nio@al-req-hdr"

  private val respStatus_key = "ec_i@al-resp-status"
  private val respSize_key = "ec_i@al-resp-size"
  private val respDuration_key = "ec_i@al-resp-duration"

  private val apiEndpoint_key = "ec_s@al-api-endpoint"

  private[logging] val eskoLog: Logger = LoggerFactory.getLogger(this.getClass)

  private val lc: LoggingClient = LoggingClient.logClient()

  /**
   * Wraps the inner route so that each response produces one access-log entry at the given level,
   * unless a level taken from the response overrides it. baseMDC is merged into the MDC seen by
   * the inner route.
   */
  def log(level: Level, baseMDC: Map[String, String] = Map.empty): Directive0 = Directive { code =>
    extractRequest { mdcReq =>
      val updateMDCfn = { mdc: Map[String, String] =>
        val newMdc = checkAuthHeader(mdc, mdcReq)
        // On a duplicate key the value from checkAuthHeader wins over baseMDC, because the right
        // side of ++ takes precedence.
        baseMDC ++ newMdc
      }
      addByNameNullaryApply(updateMDC(updateMDCfn)) {
        // Taken per request, before the wrapped route runs, so respDuration covers the route plus
        // everything up to mapResponse.
        val start = System.currentTimeMillis()

        extractRequest { req =>
            extractDeepHost { case (host, _) =>
                extractRequestContext { ctx =>
                  addByNameNullaryApply(
                    mapResponse { resp =>
                      // The returned response is what goes back to the client. levelO and uriO,
                      // when present, replace the default level and the logged URI.
                      val (response, levelO, uriO) = CALHeader.process(resp)

                      val reqMethod = req.method.value
                      // A URI from the response is marked with a "c:" prefix. Without one, the raw
                      // request URI header is preferred over the parsed origin form, so the logged
                      // text matches what the client sent.
                      val reqUri = uriO.map(uri => s"c:$uri").getOrElse(req.header[`Raw-Request-URI`].map(_.uri).getOrElse(req.uri.toHttpRequestTargetOriginForm.toString))
                      // Falls back to 0 when the entity has no known length, for example a chunked
                      // body.
                      val reqSize = req.entity.contentLengthOption.getOrElse(0)
                      val reqAddress = remoteIP(req).map(_.getHostAddress)

                      val respStatus: Int = resp.status.intValue
                      val respSize = resp.entity.contentLengthOption.getOrElse(0)
                      val respDuration: Long = System.currentTimeMillis() - start

                      // The endpoint header wins. Otherwise a response-supplied URI is logged as
                      // the endpoint with its "c:" prefix, and failing that the bare request path,
                      // with no query.
                      val apiEndpoint: String = AccessLogApiEndpointHdr.find(resp.headers) match {
                        case Some(AccessLogApiEndpointHdr(endpoint)) =>
                          endpoint
                        case _ =>
                          // no endpoint defined: fall back to the custom uri or the request path
                          uriO match {
                            case Some(_) =>
                              reqUri
                            case None =>
                              req.uri.path.toString()
                          }
                      }

                      // These four values fill the four {} placeholders of the message. Everything
                      // appended later is extra arguments for the logging client.
                      val params = mutable.Buffer[Any](
                        reqMethod,
                        host.take(20), if (reqUri.length > 40) {
                          reqUri.take(19) + "..." + reqUri.takeRight(19)
                        } else {
                          reqUri
                        },
                        respStatus
                      )
                      // The host is stored here in full, unlike the 20-character cut in the
                      // message text.
                      params += lc.logdata(reqHost_key, host)
                      params += lc.logdata(reqMethod_key, reqMethod)
                      params += lc.logdata(reqUri_key, reqUri)
                      params += lc.logdata(reqSize_key, reqSize.asInstanceOf[AnyRef])
                      params += lc.logdata(respStatus_key, respStatus.asInstanceOf[AnyRef])
                      params += lc.logdata(respSize_key, respSize.asInstanceOf[AnyRef])
                      params += lc.logdata(respDuration_key, respDuration.asInstanceOf[AnyRef])
                      params += lc.logdata(apiEndpoint_key, apiEndpoint)
                      if (reqAddress.isDefined) {
                        params += lc.logdata(reqAddress_key, reqAddress.get)
                      }

                      if (eskoLog.isTraceEnabled) {
                        // Built only at trace level. Headers are grouped by lowercase name into
                        // vectors so repeated headers keep all values, and cookie and token values
                        // are cut to 20 characters.
                        val jmap: JsValue = req.headers.view.filter(_.renderInRequests()).map(h => (h.lowercaseName, h.value)).
                          groupBy(_._1).
                          mapValues(_.map(_._2).toVector).
                          map { case (k, v) =>
                            // hide tokens
                            if (k == Cookie.lowercaseName || k == HeaderConstants.TOKEN_LOW) (k, v.map(v => v.take(20))) else (k, v)
                          }.toJson
                        params += lc.logjs(reqHeader_key)(jmap)
                      }

                      val mdc: Map[String, String] = AugmentAccessLogMDCHeader.find(resp.headers) match {
                        case Some(h) => h.mdc
                        case None => Map.empty
                      }
                      // A full MDC header from the route replaces the context MDC. Its keys
                      // override the augmentation keys on collision, since mdc2 is the right side
                      // of ++.
                      val mdc2: Map[String, String] = AccessLogMDCHeader.find(resp.headers) match {
                        case Some(h) => h.mdc
                        case None => mdcExtractAkka(ctx)
                      }

                      // The returned handle is closed in finally, so the access-log MDC is set
                      // only for this one log call even if logging throws.
                      val localMDC = LogUtils.setMDC((mdc ++ mdc2).asJava)
                      try {
                        val logLevel = levelO.getOrElse(level)

                        //this log statement is where the logdata will be consumed
                        eskoLog.elog(logLevel, "{} {} {} {}", params: _*)

                      } finally {
                        localMDC.close()
                      }
                      response
                    }) {
                    // The extracted API version is discarded. Only the directive's effect on the
                    // route is kept before handing control to the wrapped code.
                    com.dorviza.cloud.utilscala.api.APIVersionTools.extractAPIVersion { _ =>
                      code(())
                    }
                  }
                }
            }

        }
      }
    }
  }

  /**
   * Records the request context's MDC on the response so log uses it instead of its own context. A
   * header already set further inside is kept unchanged.
   */
  def ctxMDCAsAccessLogMDC: Directive[Unit] = extractRequestContext.flatMap {
    ctx =>
      mapResponse {
        resp =>
          AccessLogMDCHeader.find(resp.headers) match {
            case Some(_) =>
              resp
            case None =>
              resp.addHeader(AccessLogMDCHeader(mdcExtractAkka(ctx)))
          }
      }
  }

  /**
   * Adds key/value pairs to the MDC that log merges into the access-log line. Nested uses combine
   * into one header.
   */
  def augmentAccessLogMDC(augmentation: Map[String, String]): Directive0 = {
    mapResponse {
      resp =>
        AugmentAccessLogMDCHeader.find(resp.headers) match {
          // When every augmentation key is already present the response is returned untouched,
          // even if the values differ.
          case Some(h) if augmentation.keySet.forall(h.mdc.contains) =>
            // no need to modify anything
            resp
          case Some(h) =>
            // set update mdc in header
            resp.setHeader(AugmentAccessLogMDCHeader(augmentation ++ h.mdc))
          case None =>
            // add new header with fresh mdc fields
            resp.addHeader(AugmentAccessLogMDCHeader(augmentation))
        }
    }

  }

}

/**
 * Carries the augmentation map between augmentAccessLogMDC and log inside the response. The
 * header's text value is just its name, because the map travels as the object itself.
 */
private case class AugmentAccessLogMDCHeader(mdc: Map[String, String]) extends ModeledCustomHeader[AugmentAccessLogMDCHeader] {
  override def value(): String = AugmentAccessLogMDCHeader.name
  override def companion: AugmentAccessLogMDCHeader.type = AugmentAccessLogMDCHeader
  override def renderInRequests(): Boolean = false

  override def renderInResponses(): Boolean = false
}

private object AugmentAccessLogMDCHeader extends MagneticHeaderCompanion[AugmentAccessLogMDCHeader] {
  override def parse(value: String): Try[Nothing] = Try{???}

  /**
   * log and augmentAccessLogMDC find the header through this companion, which is declared by this
   * name.
   */
  override val name: String = "Internal-Proxy-AugmentAccessLogMDCHeader"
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
   * Builds the header from the endpoint string that log writes into the access line in place of
   * the request path.
   */
  override def apply(value: String): AccessLogApiEndpointHdr = new AccessLogApiEndpointHdr(value)

  override val name: String = "Internal-Util-AccessLogApiEndpointHdr"
  override val lowercaseName: String = name.toLowerCase
}
