/*
 * Logging adapter that publishes to the actor system's event stream under the EskoLogging class
 * name and keeps its MDC as an immutable Scala map. Changing the MDC returns a new adapter and
 * leaves this one unchanged, and the Java-map accessors convert to and from that map.
 */
package com.dorviza.cloud.utilscala.logging

import akka.actor.{ActorSystem, ExtendedActorSystem}
import akka.event.BusLogging
import akka.util.ccompat.JavaConverters._
import java.util.{Map => JMap}

object CopyOnWriteMDCLogger {
  val emptyCowMDC: Map[String, String] = Map.empty[String, String]

  def apply(system: ActorSystem): CopyOnWriteMDCLogger = {
    // The cast throws ClassCastException if the given system is not an ExtendedActorSystem.
    new CopyOnWriteMDCLogger(emptyCowMDC)(system.asInstanceOf[ExtendedActorSystem])
  }
}

class CopyOnWriteMDCLogger private[logging] (override val mdc: Map[String, String])(system: ExtendedActorSystem)
  extends BusLogging(
    system.eventStream,
    classOf[EskoLogging].getCanonicalName,
    classOf[EskoLogging],
    system.logFilter) {
  import CopyOnWriteMDCLogger._
  def mdc(mdc: Map[String, String]): CopyOnWriteMDCLogger = {
    // Returns this when the new map is the same reference, or is null while the current MDC is
    // already empty.
    if (((mdc ne null) || !this.mdc.isEmpty) && (this.mdc ne mdc)) {
      // A map with equal contents also keeps this adapter; null and empty maps both become the
      // shared empty map.
      if (this.mdc != mdc) {
        if (mdc eq null) {
          new CopyOnWriteMDCLogger(emptyCowMDC)(system)
        }
        else {
          if (mdc.isEmpty) {
            new CopyOnWriteMDCLogger(emptyCowMDC)(system)
          }
          else {
            // drop entries with null values
            if (mdc.values.exists(_ == null)) {
              // The type pattern never matches null, so null values are dropped:
              // Map("a"->"1","b"->null) becomes Map("a"->"1").
              new CopyOnWriteMDCLogger(mdc.collect({
                case (k, v: AnyRef) => (k, v)
              }))(system)
            }
            else {
              new CopyOnWriteMDCLogger(mdc)(system)
            }
          }
        }
      }
      else this
    }
    else this
  }

  def getMDC: JMap[String, String] = {
    mdc.asJava
  }

  /** Copy-on-write like mdc: the returned logger has the new MDC, this one is unchanged. */
  def setMDC(jMdc: JMap[String, String]): CopyOnWriteMDCLogger = {
    // A null Java map clears the MDC.
    mdc(if (jMdc ne null) jMdc.asScala.toMap else emptyCowMDC)
  }

  def clearMDC(): CopyOnWriteMDCLogger = {
    mdc(emptyCowMDC)
  }
}
