/*
 * Runs each task on the outer context with the MDC map copied when this instance was built, which
 * prepare() does on the caller's thread.
 */
package com.dorviza.cloud.utilscala.logging

import com.dorviza.cloud.core.utiljava.logging.LogUtils
import org.slf4j.MDC

import scala.concurrent.ExecutionContext

final class MDCPropagatingExecutionContextImpl(outer: MDCPropagatingExecutionContext) extends ExecutionContext {

  private val mdcContext = MDC.getCopyOfContextMap

  override def execute(r: Runnable): Unit = outer.execute(new Runnable {
    override def run(): Unit = {
      val localMDC = LogUtils.setMDC(mdcContext)
      try {
        r.run()
      } finally {
        // Closing in finally runs even when the task throws.
        localMDC.close()
      }
    }})

  override def reportFailure(t: Throwable): Unit = outer.reportFailure(t)
}
