package com.dorviza.cloud.utilscala

import _root_.akka.util.Timeout
import com.google.common.util.concurrent.MoreExecutors

import scala.concurrent.{ExecutionContext, Await, Future}

/**
 * Decorates a Scala future with the methods 'sync' and 'async'.
 */
final class SyncAsync[T](val fut: Future[T]) extends AnyVal {
	/**
	 * Returns the internal future.
	 */
	def async(): Future[T] = fut

	/**
	 * Waits until the result is available and returns the result. Note that a timeout should be available in the context for the duration
	 * that we want to wait.
	 */
	def sync()(implicit timeout: Timeout): T = {
		// Throws TimeoutException once the implicit timeout passes; a failed future rethrows its
		// exception.
		Await.result(fut, timeout.duration)
	}
}

object SyncAsync {
	/**
	 * Callbacks run on the completing thread, so long ones hold it up.
	 */
	val inThreadExec: ExecutionContext = ExecutionContext.fromExecutor(MoreExecutors.directExecutor())

	implicit def futureToSyncAsync[T](fut: Future[T]): SyncAsync[T] = new SyncAsync[T](fut)
}
