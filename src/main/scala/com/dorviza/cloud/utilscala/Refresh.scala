package com.dorviza.cloud.utilscala

import _root_.akka.util.ReentrantGuard

import scala.concurrent.duration.FiniteDuration

/**
 * Represents a value of type T that can refresh itself after a given duration
 */
class Refresh[T] private(update: FiniteDuration)(f: => T) {
	private val guard = new ReentrantGuard

	private val delta = update.toMillis

	@volatile private var t: T = _

	/**
	 * Long.MinValue makes the first get always compute the value.
	 */
	@volatile private var nextUpdate = Long.MinValue

	/**
	 * If the value has been expired, it refreshes the value before return it.
	 */
	def get: T = {
		val time = System.currentTimeMillis()
		if (nextUpdate < time) guard.withGuard {
			// Re-checked under the guard so a thread that waited on it finds the value already
			// refreshed and skips calling f again.
			if (nextUpdate < time) {
				t = f
				nextUpdate = time + delta
			}
		}
		t
	}

	/**
	 * Return true if the value is not expired yet. It doesn't refresh the value even if it has been expired.
	 */
	def valid: Boolean = {
		nextUpdate > System.currentTimeMillis()
	}
}

object Refresh {
	def apply[T](update: FiniteDuration)(f: => T) = new Refresh[T](update)(f)
}
