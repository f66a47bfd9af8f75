package com.dorviza.cloud.utilscala.jvm

import java.lang.management.MemoryUsage

import akka.actor.{Actor, ActorRef, ActorRefFactory, Props, Timers}
import akka.esko.EskoLoggingActor
import com.dorviza.cloud.utilscala.AdvancedJVM
import com.dorviza.cloud.utilscala.AdvancedJVM.Subsciption

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.duration.DurationInt

case class TrueMemoryUsageConfig(initialPokeInterval: FiniteDuration = 15.seconds,
                                 actorName: Option[String] = None)

object TrueMemoryUsageConfig {
  val DEFAULT: TrueMemoryUsageConfig = TrueMemoryUsageConfig()
}

private object TrueMemoryUsageActor {

  /** Represents the interval in which to check for new memory values */
  case class UpdatePokeInterval(interval: FiniteDuration)

  /** Signals that a GC occurred */
  case class GC(mu: MemoryUsage)

  /**
   * Readings that are None are dropped without sending anything.
   */
  val notifier: (Option[MemoryUsage], ActorRef) => Unit = (muO: Option[MemoryUsage], ref: ActorRef) => muO.foreach(mu => ref ! GC(mu))
}

/**
  * This class offers an alternative way to handle memory usage, by subscribing to GC notifications.
  * When notified, the memory usage given at that moment is stored for later use. The intent is to give
  * more representative memory numbers, instead of the usual sampling-style memory numbers.
  *
  * This class allows implementors to perform custom actions when a memory gc is triggered or upon poking.
  * Poking simply means updating the memory usage with the JVM, accepting the (rare race condition)
  * possibility of having the memory number rolled back to an older value.
  *
  * The computation of the metric on a memory change is carried out by the `compute` method, which needs to
  * be implemented by subclasses.
  *
  * @tparam M The type of the metric
  */
trait AbstractTrueMemoryUsage[M] {

  /**
   * Also used during trait initialization to create the actor.
   */
  protected def refFactory: ActorRefFactory

  /**
   * Serves as both the timer key and the message; receive matches this exact instance.
   */
  private[this] val POKE = new Object()

  /**
    * To be considered as a singleton living within a JVM. A name can be specified by overriding `config`
    */
  private val actor: ActorRef = {
    val props = Props(new TrueMemoryUsageActor)

    config.actorName match {
      case Some(name) => refFactory.actorOf(props, name)
      case None => refFactory.actorOf(props)
    }
  }

  /** Stop the actor */
  def stop(): Unit = refFactory.stop(actor)

  /**
    * The memory usage, and the metrics computed with this memory usage. Can be potentially (rarely) out of
    * synch.
    */
  @volatile private var _metrics: (MemoryUsage, M) = update(AdvancedJVM.getMemoryUsage.get)

  // Gives an immediate poke; the periodic timer only fires after the first interval.
  actor ! POKE

  def metric: M = _metrics._2

  /**
   * Read during trait initialization, so any override must already be usable then, as a def or a
   * lazy val.
   */
  protected def config: TrueMemoryUsageConfig = TrueMemoryUsageConfig.DEFAULT

  /**
    * Subclasses must define this method, computing the metric
    * @param mu The usage for computing the metric
    * @return The metric instance
    */
  protected def compute(mu: MemoryUsage): M

  /**
    * A hook for subclasses to use. Allows publishing the metric when it has been freshly modified
    * @param m The freshly updated metric
    */
  protected def emit(m: M): Unit = {}

  protected def updatePokeInterval(interval: FiniteDuration): Unit = actor ! TrueMemoryUsageActor.UpdatePokeInterval(interval)

  private def update(mu: MemoryUsage): (MemoryUsage, M) = (mu, compute(mu))

  private class TrueMemoryUsageActor extends Actor with EskoLoggingActor with Timers {

    var subscription: Option[Subsciption] = None

    import TrueMemoryUsageActor._

    /**
     * Reusing the POKE key replaces any running timer, so a new interval replaces the old one
     * rather than adding a second timer.
     */
    def updatePokeInterval(interval: FiniteDuration): Unit = timers.startPeriodicTimer(POKE, POKE, interval)

    override def preStart(): Unit = {
      super.preStart()

      updatePokeInterval(config.initialPokeInterval)

      subscription = Some(AdvancedJVM.registerGCListener(TrueMemoryUsageActor.notifier, self))
    }

    override def postStop(): Unit = {
      // The poke timer needs no cleanup here, because Timers cancels it when the actor stops.
      subscription.foreach(AdvancedJVM.unregisterGCListener)

      super.postStop()
    }

    def receive: Receive = {
      case GC(mu) =>
        _metrics = update(mu)
        emit(metric)

      case POKE =>
        // Only take the new reading if it is not higher than the stored one (a lower value means a GC
        // occurred since the current metrics were calculated); this may race with a GC notification
        AdvancedJVM.getMemoryUsage.foreach(newMu => if (_metrics._1.getUsed >= newMu.getUsed) _metrics = update(newMu) )
        // Emits even when the reading was rejected, repeating the stored metric.
        emit(metric)

      case UpdatePokeInterval(interval) =>
        updatePokeInterval(interval)
    }
  }

}

/**
  * A simple metric based mostly off memory usage.
  */
class SimpleTrueMemoryUsage(name: Option[String] = None)(implicit arf: ActorRefFactory) extends AbstractTrueMemoryUsage[(MemoryUsage, Int)] {

  /**
   * A lazy val is required: the trait creates its actor while it initializes, before this class's
   * own vals are assigned, so a plain val would still be null when read there.
   */
  override protected lazy val config: TrueMemoryUsageConfig = TrueMemoryUsageConfig.DEFAULT.copy(actorName = name)

  override protected def refFactory: ActorRefFactory = arf

  override def compute(mu: MemoryUsage): (MemoryUsage, Int) =
    (mu, AdvancedJVM.computeMemoryShares(mu))
}
