package com.dorviza.cloud.utilscala.collections

import akka.actor.{ActorRef, ActorRefFactory, Cancellable, PoisonPill}
import akka.http.scaladsl.util.FastFuture
import com.dorviza.cloud.utilscala.akka.GeneralActor2
import org.slf4j.{Logger, LoggerFactory}

import scala.concurrent.duration.{Duration, FiniteDuration}
import scala.concurrent.{Future, Promise}
import scala.util.{Failure, Success, Try}

/**
  * NonStaleMemoized represents a value that
  *
  * - is provided lazily (on first access)
  * - is provided again after a previous value expired
  * - is provided by a Future
  * - gets periodically updated
  * - is updated asynchronously
  * - never becomes stale (never has to be recomputed because an update took to long)
  *
  * @param supplier the supplier for this value, which may be called multiple times
  * @param refresh minimum duration between two (non overlapping) calls to the supplier
  * @param maxIdle optional value, when [[NonStaleMemoized.access]] was not called during
  *                one such duration, updating will stop
  * @param keepFailure determine if a specific failure should be kept or ignored (i.e. re-try)
  * @param refmaker an [[ActorRefFactory]] (can be an `ActorSystem`), to construct an actor managing the update
  * @tparam V value expected from supplier
  */
class NonStaleMemoized[V] private(supplier: => Future[V], refresh: FiniteDuration, maxIdle: Duration,
                                  keepFailure: PartialFunction[(Boolean, Throwable), Boolean],
                                  eskoLog: Logger)(implicit refmaker: ActorRefFactory) {

  /**
   * Failures not covered by keepFailure are ignored, so they are retried.
   */
  private val completeKeepFailure = keepFailure.orElse[(Boolean, Throwable), Boolean]({ case _ => false })

  private def safeKeepFailure(hasCompleted: Boolean, error: Throwable): Boolean = try {
    completeKeepFailure(hasCompleted, error)
  } catch {
    case exc: Exception =>
      // An exception thrown by keepFailure itself counts as "don't keep".
      eskoLog.error("NSM keepFailure evaluation error", exc); false
  }

  private val NULL_MUTATOR_GUARD = new Object

  @volatile
  private var current: Option[Future[V]] = None

  @volatile
  private var actor: Option[ActorRef] = None

  @volatile
  private var lastUsed: Long = Long.MinValue

  def apply(): Future[V] = {
    lastUsed = System.currentTimeMillis()
    current match {
      case Some(f) => f
      // Re-checked under the lock so concurrent first callers create only one actor.
      case None => NULL_MUTATOR_GUARD.synchronized {
        current match {
          case Some(f) => f
          case None =>
            val p = Promise[V]()
            val out = p.future
            current = Some(out)
            actor = Some(refmaker.actorOf(akka.actor.Props(new Actor(p))))
            out
        }
      }
    }
  }

  def access = apply()

  def stop(): Unit = actor.foreach(_ ! PoisonPill)

  protected[collections] def isRunning = actor.isDefined

  private class Actor(first: Promise[V]) extends GeneralActor2 {

    private val REFRESH = new Object

    private var refresher: Option[Cancellable] = None

    private val IDLE_CHECK = new Object

    private var idler: Option[Cancellable] = None

    var runningUpdate: Option[Future[V]] = None

    override def preStart(): Unit = {
      attemptUpdate()
      // Makes the first completion's snapshot eq current, so it is handled by the initial-result
      // cases.
      current = runningUpdate
      first.completeWith(runningUpdate.get)
      // Fires every refresh; a tick while an update is still running starts none, so calls to the
      // supplier never overlap.
      refresher = Some(system.scheduler.schedule(refresh, refresh, self, REFRESH))
      maxIdle match {
        case fd: FiniteDuration =>
          // Checks every third of maxIdle, so stopping happens between maxIdle and 4/3 maxIdle
          // after the last access. For example, 30s gives checks every 10s and a stop 30–40s after
          // the last access.
          idler = Some(system.scheduler.schedule(fd / 3, fd / 3, self, IDLE_CHECK))
        case _ => // nothing to do
      }
    }

    override def receive = {
      case REFRESH => if (runningUpdate.isEmpty) attemptUpdate()

      case IDLE_CHECK =>
        // The cast holds because IDLE_CHECK is only scheduled for a FiniteDuration.
        val maxAccessAge = System.currentTimeMillis() - maxIdle.asInstanceOf[FiniteDuration].toMillis
        if (lastUsed < maxAccessAge) {
          context.stop(self)
          eskoLog.debug("NSM: stop due to idle")
        }

      // initial failure to ignore
      case (Failure(e), snapshot: Option[_]) if (snapshot eq current) &&
        ! safeKeepFailure(false, e) =>
        // postStop clears current and actor, so the next apply() starts a new actor and calls the
        // supplier again. Callers already holding the first future still see this failure.
        context.stop(self)
        eskoLog.debug("NSM: initial failure reset", e)

      // initial failure to keep
      case (t:Try[V], snapshot: Option[_]) if snapshot eq current =>
        // Replacing current with a completed future means later snapshots can no longer match
        // current. From here on, results are matched only against runningUpdate.
        current = Some(FastFuture[V](t))
        runningUpdate = None
        if (eskoLog.isDebugEnabled) {
          t match {
            case Success(v) => eskoLog.trace("NSM: initial value arrived", v.getClass)
            case Failure(e) => eskoLog.debug("NSM: initial failure arrived", e)
          }
        }

      // update failure to ignore
      case (Failure(e), snapshot: Option[_]) if (snapshot eq runningUpdate) &&
        ! safeKeepFailure(true, e) =>
        // Keeps the previous current value; the failed update is dropped.
        runningUpdate = None
        eskoLog.debug("NSM: failure ignored", e)

      // update failure to keep
      case (t:Try[V], snapshot: Option[_]) if snapshot eq runningUpdate =>
        current = Some(FastFuture[V](t))
        runningUpdate = None
        if (eskoLog.isDebugEnabled) {
          t match {
            case Success(v) => eskoLog.trace("NSM: update arrived", v.getClass)
            case Failure(e) => eskoLog.debug("NSM: failure arrived", e)
          }
        }

      // failure or success arrived out order (should not happen)
      case (t:Try[V], snapshot: Option[_]) =>
        t match {
          case Success(v) => eskoLog.warn("NSM: result arrived out order", v.getClass)
          case Failure(e) => eskoLog.warn("NSM: failure arrived out order", e)
      }
    }

    def attemptUpdate() = {
      eskoLog.trace("NSM: attempt update")
      // Wrapping the call turns a supplier that throws directly into a failed future.
      runningUpdate = Some(Future[Future[V]](supplier).flatten)
      // The completion message carries this exact Option instance, so receive can tell by
      // reference whether a result belongs to the initial load (eq current) or the latest update
      // (eq runningUpdate). Any other result is only logged.
      val snapshot = runningUpdate // local copy to send to self
      snapshot.foreach(_.onComplete {
        x => self ! (x, snapshot)
      })
    }

    override def postStop(): Unit = {
      actor = None
      current = None
      refresher.foreach(_.cancel())
      idler.foreach(_.cancel())
      eskoLog.trace("NSM: stop")
    }

  }

}

object NonStaleMemoized {

  def apply[V](refresh: FiniteDuration, maxIdle: Duration = Duration.Inf, keepFailure: PartialFunction[(Boolean, Throwable), Boolean] = PartialFunction.empty, eskoLog:Logger=LoggerFactory.getLogger(classOf[NonStaleMemoized[_]]))(supplier: => Future[V])(implicit refmaker: ActorRefFactory) =
    new NonStaleMemoized[V](supplier, refresh, maxIdle, keepFailure, eskoLog)

}
