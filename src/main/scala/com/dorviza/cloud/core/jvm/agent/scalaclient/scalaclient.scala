/*
 * Adds by-name logging helpers to the Java LoggingClient through an implicit value class. Each
 * helper hands the client a thunk, so values are rendered only when the client calls it.
 */
package com.dorviza.cloud.core.jvm.agent

import com.dorviza.cloud.core.jvm.agent.client.java.LoggingClient.DEFAULT_JSONRENDERER
import spray.json.{ JsString, JsValue }

package object scalaclient {

  final implicit class SLoggingClient(val lc: client.java.LoggingClient) extends AnyVal {
    /**
     * Compact-printing happens inside the thunk, so JSON serialization waits until it runs.
     */
    def logjs(key: String)(json: => JsValue) = {
      lc.logdata(key, () => json.compactPrint)
    }
    def logdata(key: String)(value: => Any) = {
      val renderer = lc.jsonRenderer
      renderer match {
        // the default renderer's output is wrapped as a JSON string
        case DEFAULT_JSONRENDERER =>
          lc.logdata(key, () => JsString(renderer.apply(value.asInstanceOf[AnyRef])).compactPrint)
        // Any other renderer's output is passed through as is, without string wrapping.
        case alternative =>
          lc.logdata(key, () => alternative.apply(value.asInstanceOf[AnyRef]))
      }
    }
  }
}
