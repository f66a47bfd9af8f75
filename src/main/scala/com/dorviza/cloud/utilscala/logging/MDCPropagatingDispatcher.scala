/*
 * Builds one MDCPropagatingDispatcher from the dispatcher's config section when the configurator
 * is created, and returns that same instance from every dispatcher() call. The dispatcher is a
 * standard Akka Dispatcher with MDCPropagatingExecutionContext mixed in.
 */
package com.dorviza.cloud.utilscala.logging

import java.util.concurrent._

import akka.dispatch._
import com.typesafe.config.Config

import scala.concurrent.duration.{Duration, FiniteDuration}

// dispatcher configurator with thread-local MDC propagation support
class MDCPropagatingDispatcherConfigurator(config: Config, prerequisites: DispatcherPrerequisites)
    extends MessageDispatcherConfigurator(config, prerequisites) {
  /**
   * The throughput deadline is read in nanoseconds and the shutdown timeout in milliseconds, and
   * each becomes a FiniteDuration. If a key is missing, creating the configurator throws.
   */
  private val instance = new MDCPropagatingDispatcher(
    this,
    config.getString("id"),
    config.getInt("throughput"),
    FiniteDuration(config.getDuration("throughput-deadline-time", TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS),
    configureExecutor(),
    FiniteDuration(config.getDuration("shutdown-timeout", TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS))

  override def dispatcher(): MessageDispatcher = instance
}

class MDCPropagatingDispatcher(
  _configurator: MessageDispatcherConfigurator,
  id: String,
  throughput: Int,
  throughputDeadlineTime: Duration,
  executorServiceFactoryProvider: ExecutorServiceFactoryProvider,
  shutdownTimeout: FiniteDuration)
    extends Dispatcher(
      _configurator,
      id,
      throughput,
      throughputDeadlineTime,
      executorServiceFactoryProvider,
      shutdownTimeout)
    with MDCPropagatingExecutionContext
