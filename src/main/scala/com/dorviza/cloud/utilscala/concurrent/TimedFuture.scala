/*
 * Adds a timeout to a Future: a scheduled timer and the future's completion race over one shared
 * handler, and the winner decides whether the returned future gets the real result or a timeout
 * failure.
 */
package com.dorviza.cloud.utilscala.concurrent

import java.util.concurrent.TimeoutException
import akka.actor.ActorSystem
import scala.util._
import concurrent._
import duration.FiniteDuration
import java.util.concurrent.atomic.AtomicReference

object TimedFuture {

  final implicit class TimerEnhancedFuture[T](val future: Future[T]) extends AnyVal {
    def timeout(timeout: FiniteDuration)(
      lateResponseConsume: PartialFunction[Try[T], Unit] = { case _ => Unit })(
      timeoutException: => Exception = new TimeoutException("future timed out"))(
      implicit system: ActorSystem): Future[T] = {
      val scheduler = system.scheduler
      import system.dispatcher
      val pOut = Promise[T]()

      val forward: Try[T] => Unit = pOut complete _
      val dummy: Try[T] => Unit = _ => Unit
      // whichever of timer and completion swaps the gate first decides where the result goes
      val gate: AtomicReference[Try[T] => Unit] = new AtomicReference(forward)

      val timer = scheduler.scheduleOnce(timeout) {
        // Succeeds only while no result has arrived; a result arriving later, say at two seconds
        // for a one-second timeout, then goes to lateResponseConsume.
        if (gate.compareAndSet(forward, lateResponseConsume.orElse { case _ => Unit })) {
          forward(Failure(timeoutException))
        }
      }

      future.onComplete { t =>
        val handler = gate.getAndSet(dummy)
        handler(t)
        // The timer is cancelled only when the result reached the returned future.
        if (handler == forward) timer.cancel
      }
      pOut.future
    }
  }
}
