/*
 * Adds logcode methods to an slf4j Logger that log a message with a fresh random code attached as
 * log data, and return that code inside a LogCode. The exception overloads delegate to the message
 * overloads, which draw the code and call log to dispatch on the level.
 */
package com.dorviza.cloud.utilscala.io.jackson

import com.dorviza.cloud.core.jvm.agent.client.java.LoggingClient
import com.dorviza.cloud.core.jvm.agent.client.java.util.VeryRandom
import com.fasterxml.jackson.databind.annotation.{JsonDeserialize, JsonSerialize}
import org.apache.commons.lang3.StringUtils
import org.slf4j.Logger
import org.slf4j.event.Level

/**
 * Logging with a random log code attached. The logcode methods return a [[LogCode]].
 *
 */
object LogCode extends Serializable {
  /**
   * This is a def, so each call draws a new code.
   */
  private def newLogCode = VeryRandom.instance.veryRandom58
  private val LOGCODE = "logcode"

  final implicit class LogCodeMaker(val eskoLog: Logger) extends AnyVal {
    @inline def logcode(level: Level, e: Exception): ExceptionLogCode = logcode(level, e, None)

    @inline def logcode(level: Level, e: Exception, msg: String): ExceptionLogCode = logcode(level, e, Some(msg))

    @inline def logcode(level: Level, e: Exception, msg: Option[String], more: Any*): ExceptionLogCode = {
      val eMsg = e.getMessage
      val finalMsg =
        if (StringUtils.isNotEmpty(eMsg)) eMsg // prefer the message of the exception for the logcode
        else msg.getOrElse("") // else at least the logcode won't have "null" ("" will do)
      // The logged text is the caller's msg when one is given, while the returned value keeps
      // finalMsg. For example, exception message "timeout" with msg "db call" logs "db call" but
      // returns msg "timeout".
      val msgLogCode = msg match {
        case Some(m) => logcode(level, m, Option(e), more: _*)
        case None => logcode(level, finalMsg, Option(e), more: _*)
      }
      // Reuses the code that was just logged, so the returned value matches the log line.
      ExceptionLogCode(e.getClass.asInstanceOf[Class[Exception]], finalMsg)(msgLogCode.code)
    }

    @inline def logcode(level: Level, msg: String): MsgLogCode = logcode(level, msg, Nil: _*)

    @inline def logcode(level: Level, msg: String, more: Any*): MsgLogCode = logcode(level, msg, None, more: _*)

    @inline def logcode(level: Level, msg: String, e: Option[Exception], more: Any*): MsgLogCode = {
      val out = MsgLogCode(msg)(newLogCode)
      // the log code is appended as log data, followed by the exception if there is one
      val args = (more :+ LoggingClient.logClient.logdata(LOGCODE, out.code)) ++ e.map(Seq(_)).getOrElse(Nil)
      // Extra args come first, then the code entry, and the exception goes last, where slf4j
      // treats a trailing throwable as the exception to print.
      log(level, msg, args: _*)
      out
    }

    @inline def log(level: Level, msg: String, more: Any*): Unit = {
      // The cast boxes primitive values so they fit the Logger's Java varargs.
      val refs = more.map(_.asInstanceOf[AnyRef])
      level match {
        case Level.ERROR => eskoLog.error(msg, refs: _*)
        case Level.WARN => eskoLog.warn(msg, refs: _*)
        case Level.INFO => eskoLog.info(msg, refs: _*)
        case Level.DEBUG => eskoLog.debug(msg, refs: _*)
        case Level.TRACE => eskoLog.trace(msg, refs: _*)
      }
    }
  }

}

sealed trait LogCode extends JacksonSerializable {
  def msg: String
  def code: String
  def log(eskoLog: Logger): Unit = ()
}
/**
 * The code sits in a second parameter list, so it takes no part in equals, hashCode or toString.
 */
case class ExceptionLogCode (
    @JsonSerialize(converter=classOf[Class2JsValue])
    @JsonDeserialize(converter=classOf[JsValue2Class])
    exception: Class[Exception], msg: String)(override val code: String)
  extends LogCode

/**
  * MsgCode is text (String)
  */
case class MsgLogCode(msg:String)(override val code: String) extends LogCode
