package com.dorviza.cloud.utilscala.akkatesting

import akka.actor._
import com.dorviza.cloud.utilscala.akka.ControlInverter

object Instrumentation extends ExtensionId[InstrumentationExt] with ExtensionIdProvider {

  /**
   * Akka creates one extension per ActorSystem, so every call with the same system returns the
   * same instance.
   */
  def apply()(implicit system: ActorSystem): InstrumentationExt = super.apply(system)

  /**
   * Returning this object lets Akka load the extension by name from its extensions config.
   */
  override def lookup() = Instrumentation

  /**
   * Called once per system; without an `ext-class` setting the pass-through implementation is
   * bound.
   */
  override def createExtension(system: ExtendedActorSystem): InstrumentationExt = {
    // the implementation class may be configured, otherwise the pass-through one is used
    ControlInverter()(system).binding[InstrumentationExt](Some(InstrumentationConf.extClassFullKey))(new PassThroughInstrumentationExt(system))
  }
}

/**
  * Interface for an instrumentation that can observe actor internals.
  * It is here to gather information and is strictly observational.
  * The default implementation does nothing.
  */
trait InstrumentationExt extends Extension {

  /** Advised method to observe message processing in actors.
    * @see [[akka.actor.Actor#aroundReceive(Receive, Any)]]
    *
    * @param internalActor the real actor that does the work
    * @param receive its behavior
    * @param msg the received message
    * @param parentAroundReceive to be called at the end to get the original actor processing implemented
    */
  def aroundReceive(internalActor: Actor, receive: Actor.Receive, msg: Any)
                   (parentAroundReceive: (Actor.Receive, Any) => Unit): Unit =
    // Overrides must still call parentAroundReceive, or the actor never handles the message.
    parentAroundReceive(receive, msg) // default pass-through

}

/**
  * Default implementation of no instrumentation.
  */
class PassThroughInstrumentationExt private[akkatesting](system: ExtendedActorSystem) extends InstrumentationExt
