package com.dorviza.cloud.utilscala.akka

import akka.actor._
import org.slf4j.{Logger, LoggerFactory}

import scala.concurrent.duration._
import scala.concurrent.{Future, Promise}

object ActorTools {

  private val log: Logger = LoggerFactory.getLogger(getClass)

  final implicit class InSystemSingleton(val ctx: ActorContext) extends AnyVal {
    /**
      * @return Either::Left if the actor was created, Either::Right if it existed already
      */
    def getOrCreate(name: String)(creator: => Props): Either[ActorRef, ActorRef] =
      ctx.child(name).map(Right(_)).getOrElse(Left(ctx.actorOf(creator, name = name)))
  }
  final implicit class OutOfSystemSingleton(val system: ActorSystem) extends AnyVal {

    def findOrCreate(name: String)(creator: => Props)(implicit timeout: FiniteDuration = 20.seconds): Future[ActorRef] = {
      val startTime = System.currentTimeMillis()
      // Delay between retries is one twentieth of the budget, e.g. 1 s for the default 20 s.
      val retry: FiniteDuration = timeout / 20
      val path = system.actorSelection(s"/user/$name")

      import system.dispatcher

      // Each lookup may use only half of the time still allowed.
      def doIt(remaining: FiniteDuration): Future[ActorRef] = path.resolveOne(remaining / 2).recoverWith {
        case ActorNotFound(_) => try {
          Future.successful(system.actorOf(creator, name = name))
        } catch {
          case e: InvalidActorNameException =>
            //assume this is a duplicate creation attempt
            //and retry to get the actor
            log.debug("multiple attempts to create {}", path)
            val delta = System.currentTimeMillis() - startTime
            // Remaining of the whole budget, floored at 1 ms so resolveOne never gets a zero or
            // negative timeout; e.g. 20 s with 3 s elapsed leaves 17 s.
            val newTimeout = (timeout - delta.millis).max(1.milli)
            // Retry only while more than one interval is left; otherwise make one last lookup with
            // whatever time remains.
            if (newTimeout > retry) {
              val p = Promise[ActorRef]()
              system.scheduler.scheduleOnce(retry) {
                doIt(newTimeout - retry) onComplete p.complete
              }
              p.future
            } else path.resolveOne(newTimeout)
          case e: Exception => log.error("unexpected error when trying to create actor {}", Array[AnyRef](path, e): _*)
            Future.failed(e)
        }
        case x =>
          log.error("unexpected error when trying to find id counter actor {}", Array[AnyRef](path, x): _*)
          Future.failed(x)
      }

      doIt(timeout)
    }
  }

}
