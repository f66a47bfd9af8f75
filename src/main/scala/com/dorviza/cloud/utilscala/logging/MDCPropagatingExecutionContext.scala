package com.dorviza.cloud.utilscala.logging

import org.slf4j.{Logger, LoggerFactory}

import scala.concurrent.ExecutionContext

object MDCPropagatingExecutionContext {
  private val log: Logger = LoggerFactory.getLogger(getClass)

  def newExecutor(): StoppableMDCPropagatingExecutionContextWrapper = {
    //passing in null makes fromExecutorService create a new executor service instead of wrapping an existing one
    new StoppableMDCPropagatingExecutionContextWrapper(ExecutionContext.fromExecutorService(null, t => log.error("uncaught exception", t)))
  }

  //returns whether the context was stopped
  def stopIfPossible(context:MDCPropagatingExecutionContext): Boolean = {
    // Only a context built as a stoppable wrapper can be shut down. Any other context is left
    // running and false is returned, since its executor may belong to someone else.
    context match {
      case executorService: StoppableMDCPropagatingExecutionContextWrapper =>
        // Tasks already queued still run, and this does not wait for them to finish.
        executorService.shutdown();
        return true;
      case _ =>
    }
    return false;
  }
}

/**
 * An ExecutionContext whose prepare() captures the caller's MDC, so every task runs with it.
 */
trait MDCPropagatingExecutionContext extends ExecutionContext {
  self =>
  override def prepare(): ExecutionContext = new MDCPropagatingExecutionContextImpl(self)
}
