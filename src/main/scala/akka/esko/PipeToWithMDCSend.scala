/*
 * Completion handler for a future that wraps a success value, or a failure as Status.Failure, with
 * the slf4j MDC current when apply runs, then passes it to send.
 */
package akka.esko

import scala.util.{Try, Failure, Success}

final class PipeToWithMDCSend(send: Any => Unit) extends PartialFunction[Try[Any], Unit] {
  import MDCAware.Implicits._

  def isDefinedAt(x: Try[Any]): Boolean = x match {
    case Success(_) ⇒ true
    case Failure(_) ⇒ true
    case _          ⇒ false
  }

  def apply(x: Try[Any]): Unit = x match {
    case Success(r) ⇒ send(MDCCaputuringMessage(r).withMDC)
    case Failure(f) ⇒ send(MDCCaputuringMessage(akka.actor.Status.Failure(f)).withMDC)
  }
}
