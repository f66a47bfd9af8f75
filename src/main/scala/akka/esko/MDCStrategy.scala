/*
 * Enumeration of four MDC strategy values: Akka, Message, Actor, ActorPath.
 */
package akka.esko

object MDCStrategy extends Enumeration {
  type MDCStrategy = Value
  val Akka, Message, Actor, ActorPath = Value
}
