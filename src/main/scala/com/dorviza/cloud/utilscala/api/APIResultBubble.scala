/*
 * Builds an exception that carries an API status or code plus a JSON payload, so request code can
 * throw it to stop processing. The companion's handler turns a caught bubble back into a completed
 * response.
 */
package com.dorviza.cloud.utilscala.api

import akka.http.scaladsl.server.ExceptionHandler
import com.dorviza.cloud.core.utiljava.service.api.APIBubble
import com.dorviza.cloud.utilscala.akka.{APICode, APIStatus, APIStatusOrCode, AdvancedDirectives}
import com.dorviza.cloud.utilscala.io.jackson.JacksonSerializable
import org.slf4j.LoggerFactory
import spray.json.JsValue

import scala.collection.immutable
import scala.util.control.NoStackTrace

/**
 * The status or code is rendered as text for APIBubble, and NoStackTrace skips capturing a trace.
 */
final case class APIResultBubble private[api](result: APIStatusOrCode, payload: JsValue)
  extends APIBubble(result match {
    case APIStatus(status) => status.toString
    case APICode(codeDef) => codeDef.toString
  }) with NoStackTrace with JacksonSerializable

object APIResultBubble {
  private val eskoLog = LoggerFactory.getLogger(getClass)

  /**
   * The payload is built once here; null arguments are handed to the template unchanged.
   */
  def apply(result: APIStatusOrCode, msg: String = null, args: immutable.Seq[Any] = null, data: JsValue = null, mergeData: JsValue = null) =
    new APIResultBubble(result, AdvancedDirectives.apiResultTemplate(result, msg, args, data, mergeData))

  /**
   * Logs at debug level and completes with the stored result, passing the payload as mergeData.
   */
  val handler = ExceptionHandler {
    case bubble: APIResultBubble =>
      //DevEx: No stack trace needed here...
      eskoLog.debug("result bubble", bubble)
      AdvancedDirectives.apiComplete(bubble.result, mergeData = bubble.payload)
  }

}
