/*
 * Makes an actor's log the MDC-aware akkaLog adapter from MDCAware.
 */
package akka.esko

import akka.actor.ActorLogging
import akka.event.DiagnosticLoggingAdapter

trait MDCActorLogging extends ActorLogging { this: MDCAware =>

  override def log: DiagnosticLoggingAdapter = akkaLog

}
