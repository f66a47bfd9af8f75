package com.dorviza.cloud.utilscala.akka

import akka.actor.{Actor, ActorSystem}
import akka.esko.{EskoLoggingActor, MDCAware, SLF4JLoggingActor}

import scala.concurrent.ExecutionContextExecutor
import scala.util.{Failure, Success, Try}

/**
 * Generic Actor mixin combining SLF4J logging, MDC support and the common actor implicits.
 */
trait GeneralActor extends Actor with SLF4JLoggingActor with MDCAware with ActorImplicits {

  // Runs doWork on the resource and always cleans it up afterwards; cleanup failures are only logged.
  def cleanly[R,O](resource: R)(cleanup: R => Unit)(doWork: R => O): Try[O] = {
    try {
      Success(doWork(resource))
    } catch {
      // Only Exception is turned into Failure; other Throwables propagate, though the finally
      // block still runs cleanup.
      case e: Exception => Failure(e)
    } finally {
      try {
        // A null resource skips cleanup, and a cleanup error is logged without replacing the
        // work's result.
        if(resource != null) cleanup(resource)
      } catch {
        case e: Exception =>
          log.error("Failed to cleanup resource: {}", Array[AnyRef](e.getMessage, e): _*)
      }
    }
  }

}

trait ActorImplicits extends Actor {
  /**
   * Read from context when the actor is constructed, so the trait only works inside an actor.
   */
  implicit val system: ActorSystem = context.system
  implicit val exec: ExecutionContextExecutor = context.system.dispatcher
}

/**
 * Variant of GeneralActor that uses EskoLoggingActor for logging.
 */
trait GeneralActor2 extends Actor with EskoLoggingActor with MDCAware with ActorImplicits
