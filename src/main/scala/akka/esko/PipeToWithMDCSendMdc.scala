/*
 * Future completion handler like PipeToWithMDCSend, but it attaches the fixed mdc map given at
 * construction instead of capturing one, and wraps failures as Status.Failure.
 */
package akka.esko

import scala.util.{Try, Failure, Success}

final class PipeToWithMDCSendMdc(send: Any => Unit, mdc: Map[String, String]) extends PartialFunction[Try[Any], Unit] {
  import MDCAware.Implicits._

  def isDefinedAt(x: Try[Any]): Boolean = x match {
    case Success(_) ⇒ true
    case Failure(_) ⇒ true
    case _          ⇒ false
  }

  def apply(x: Try[Any]): Unit = x match {
    case Success(r) ⇒ send(MDCCaputuringMessage(r) withMDC mdc)
    case Failure(f) ⇒ send(MDCCaputuringMessage(akka.actor.Status.Failure(f)) withMDC mdc)
  }
}
