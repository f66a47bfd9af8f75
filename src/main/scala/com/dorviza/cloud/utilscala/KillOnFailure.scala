/*
 * Runs a block and returns its value, but any Throwable is printed, logged and then ends the JVM
 * with status 1.
 */
package com.dorviza.cloud.utilscala

import org.slf4j.LoggerFactory

object KillOnFailure extends KillOnFailure
trait KillOnFailure {
  private[this] val eskoLog = LoggerFactory.getLogger(this.getClass)

  def killOnFailure[T](code : ⇒ T) : T = {
    try{ code }
    catch { case t : Throwable ⇒
      try {
        t.printStackTrace()
        eskoLog.error("terminal error",t)
      } finally
        // Exiting inside finally stops the JVM even if printing or logging throws.
        System.exit(1)
      null.asInstanceOf[T] // never reached
    }
  }
}
