package akka.esko

import org.slf4j.LoggerFactory
import akka.actor.Actor

/**
 * Logging trait providing an SLF4J logger named after the concrete actor class.
 */
trait EskoLoggingActor extends Actor {
  /**
   * getClass is the runtime class, so each concrete actor gets its own logger name.
   */
  val eskoLog = LoggerFactory.getLogger(this.getClass())
}
