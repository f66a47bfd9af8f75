/*
 * Lets routes stop by throwing an exception that carries a finished HttpResponse, which the shared
 * handler logs and sends back.
 */
package com.dorviza.cloud.utilscala.akka

import akka.http.scaladsl.model.HttpResponse
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.ExceptionHandler
import com.dorviza.cloud.core.utiljava.service.api.APIBubble
import org.slf4j.LoggerFactory

object HttpErrorBubble {
  private val eskoLog = LoggerFactory.getLogger(getClass)
  val handler=ExceptionHandler {
    case bubble @ HttpErrorBubble(resp, message) =>
      // SLF4J fills both placeholders with the message and status, and logs the trailing throwable
      // with its stack trace.
      eskoLog.warn("{}: {}", Seq(message, resp.status, bubble):_*)
      complete(resp)
  }
}

case class HttpErrorBubble(resp: HttpResponse, message : String = "") extends APIBubble(message)
