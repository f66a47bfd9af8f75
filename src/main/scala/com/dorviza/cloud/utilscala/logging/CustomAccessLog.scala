package com.dorviza.cloud.utilscala.logging

import java.nio.charset.StandardCharsets

import com.dorviza.cloud.utilscala.io.sprayjson.EnumJsonConverter
import org.apache.commons.codec.binary.Base64
import org.slf4j.event.Level
import spray.json._

/**
 * A class that holds control information for custom trace logging (CAL = custom access log).
 * An instance of this class is transported Base64-encoded (See methods `parse` and `render`).
 *
 * @param level the [[Level]] that is used to log trace information.
 *
 * @param uri the URI that must match the incoming HTTP request's URI in order for this
 *            [[CustomAccessLog]]'s remaining fields to be used for logging.
 *
 * @param activate the number of matching requests (for the specified [[uri]]) that should not be logged before logging starts.
 *
 * @param ttl the number of matching requests (for the specified [[uri]]) that should be logged before logging stops.
 */
case class CustomAccessLog(
                            level: Option[Level] = None,
                            uri: Option[String] = None,
                            activate: Option[Int] = None,
                            ttl: Option[Int] = None
                          ) {
  /**
   * A missing, zero or negative activate counts as already active.
   */
  def isActive: Boolean = activate.getOrElse(0) <= 0

  /**
   * A missing ttl means the log does not survive.
   */
  def survives: Boolean = ttl.getOrElse(0) > 0

  def asHeader: CALHeader = CALHeader(this)

  /**
   * Both counters step down together; a value of 1 or less becomes None. For example, activate
   * Some(2) becomes Some(1), then None, at which point isActive turns true. A ttl of Some(1)
   * becomes None, so survives turns false.
   */
  def downTick = CustomAccessLog(
    level,
    uri,
    activate = activate.flatMap { i => if (i <= 1) None else Some(i - 1) },
    ttl = ttl.flatMap { i => if (i <= 1) None else Some(i - 1) }
  )
}

object CustomAccessLog extends DefaultJsonProtocol {
  implicit val _levelProto: EnumJsonConverter[Level] = new EnumJsonConverter[Level]
  implicit val _calProto: RootJsonFormat[CustomAccessLog] = jsonFormat4(CustomAccessLog.apply)

  def parse(base64: String): CustomAccessLog = {
    val bytes = Base64.decodeBase64(base64)
    val json = new String(bytes, StandardCharsets.UTF_8)
    json.parseJson.convertTo[CustomAccessLog]
  }

  def render(cal: CustomAccessLog): String = {
    val json = cal.toJson.compactPrint
    // This is URL-safe output without padding, and decodeBase64 in parse reads it back.
    Base64.encodeBase64URLSafeString(json.getBytes(StandardCharsets.UTF_8))
  }
}
