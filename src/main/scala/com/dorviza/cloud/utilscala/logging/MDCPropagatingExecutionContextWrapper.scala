/*
 * Gives any ExecutionContext the MDC capture of the inherited prepare(); execute and reportFailure
 * only delegate, and outside subclasses the companion's apply builds it.
 */
package com.dorviza.cloud.utilscala.logging

import scala.concurrent.ExecutionContext

class MDCPropagatingExecutionContextWrapper protected (wrapped: ExecutionContext) extends MDCPropagatingExecutionContext {

  override def execute(r: Runnable): Unit = wrapped.execute(r)

  override def reportFailure(t: Throwable): Unit = wrapped.reportFailure(t)
  
}

object MDCPropagatingExecutionContextWrapper {

  def apply(wrapped: ExecutionContext): MDCPropagatingExecutionContextWrapper = new MDCPropagatingExecutionContextWrapper(wrapped)

}
