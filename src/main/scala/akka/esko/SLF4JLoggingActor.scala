/*
 * Exposes the class-named SLF4J logger eskoLog as the actor's log.
 */
package akka.esko

import akka.actor.Actor
import org.slf4j.Logger

trait SLF4JLoggingActor extends EskoLoggingActor { _: Actor =>
  val log : Logger = eskoLog
}
