package com.dorviza.cloud.utilscala.collections

import akka.http.scaladsl.util.FastFuture
import org.slf4j.{Logger, LoggerFactory}

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

object Memoized {
  /**
    * Thread safe Lazy holder for asynchronous value, that refreshes itself on failure
    * For synchronous values - use plain `lazy val`
    *
    * @param keepFailure the function used to determine if error will survive and be cached
    * @param supplier the value supplier
    * @param exec the executor
    * @tparam V the type of value
    */
  def apply[V](keepFailure: PartialFunction[Throwable, Boolean] = PartialFunction.empty,
               eskoLog: Logger = LoggerFactory.getLogger(classOf[Memoized[V]]))
              (supplier: => Future[V])
              (implicit exec: ExecutionContext) = new Memoized[V](supplier, keepFailure, eskoLog)
}

/**
  * Thread safe Lazy holder for asynchronous value, that refreshes itself on failure
  * For synchronous values - use plain `lazy val` construct
  *
  * @param supplier the value supplier
  * @param keepFailure the function used to determine if error will survive and be cached
  * @param exec the executor
  * @tparam V the type of value
  */
class Memoized[V] private(supplier: => Future[V],
                          keepFailure: PartialFunction[Throwable, Boolean],
                          eskoLog: Logger)(implicit val exec: ExecutionContext) {

  /**
   * Errors that keepFailure does not cover are not kept, so the next call retries.
   */
  private val completeKeepFailure: PartialFunction[Throwable, Boolean] = keepFailure orElse { case _ => false }

  /**
   * A keepFailure that throws counts as "not kept", so the value is retried rather than left
   * stuck.
   */
  private def safeKeepFailure(error: Throwable): Boolean = try {
    completeKeepFailure(error)
  } catch {
    case e: Exception =>
      eskoLog.error("Memoized keepFailure evaluation error", e)
      false
  }

  private val GUARD = new Object

  /**
   * Volatile so the lock-free fast path sees writes made under GUARD.
   */
  @volatile private var current: Option[Future[V]] = None

  /**
    * Get or initialize cached value
    *
    * @return cached or newly initialized value
    */
  def apply(): Future[V] = {
    current match {
      case Some(f) => f // fast track for already defined value
      case None => GUARD.synchronized {
        current match { // double check in a thread safe block
          case Some(f) => f //someone has beaten us here
          case None => //it's for us to initialize

            // The supplier runs under the lock, so it runs once per empty state. If it throws
            // synchronously, current stays None and the exception reaches the caller.
            val out: Future[V] = supplier

            // A fresh Some gives an identity token. If reset() or a later load replaced current,
            // eq fails and this completion leaves the new state alone.
            val marker = Some(out)
            current = marker

            out.onComplete { t =>
              if (current.eq(marker)) // fast check to omit locking (most of the time)
                GUARD.synchronized { //double check
                  if (current.eq(marker)) { //we are still good to reset the state
                    if ((t match {
                      case Success(_) => true
                      case Failure(e) => safeKeepFailure(e)
                    }) == true) {
                      // Success, or a failure kept by keepFailure, stays cached as a completed
                      // future.
                      current = Some(FastFuture(t))
                    } else {
                      // Clears the state so the next apply() calls the supplier again.
                      current = None
                    }
                  }
                }
            }
            out
        }
      }
    }
  }

  def access: Future[V] = apply()

  def reset(): Unit = {
    if (current.isDefined)
      GUARD.synchronized {
        current = None
      }
  }

  protected[collections] def isDefined: Boolean = current.isDefined
}
