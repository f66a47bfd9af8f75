/*
 * Adds lifecycle control to the MDC-propagating wrapper over an ExecutionContextExecutorService,
 * each method passing straight to it. MDCPropagatingExecutionContext.newExecutor returns one, and
 * stopIfPossible calls its shutdown, which refuses new tasks while queued ones still finish.
 */
package com.dorviza.cloud.utilscala.logging

import java.util.List
import java.util.concurrent.TimeUnit

import scala.concurrent.ExecutionContextExecutorService

class StoppableMDCPropagatingExecutionContextWrapper(wrapped: ExecutionContextExecutorService) extends MDCPropagatingExecutionContextWrapper(wrapped) {

  def awaitTermination(timeout: Long, unit: TimeUnit): Boolean = wrapped.awaitTermination(timeout, unit)

  def isShutdown: Boolean = wrapped.isShutdown

  def isTerminated: Boolean = wrapped.isTerminated

  def shutdown(): Unit = wrapped.shutdown()

  def shutdownNow(): List[Runnable] = wrapped.shutdownNow()
}

object StoppableMDCPropagatingExecutionContextWrapper {

  def apply(wrapped: ExecutionContextExecutorService): StoppableMDCPropagatingExecutionContextWrapper = new StoppableMDCPropagatingExecutionContextWrapper(wrapped)

}
