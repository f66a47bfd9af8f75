package com.dorviza.cloud.utilscala.akka

import akka.actor.Status

import scala.reflect.{ClassTag, classTag}

/**
 * Trait to be implemented by any message meaning the failure of an actor request.
 * When mixin in a case class, usually called 'ErrorXXX'. When transforming a future reply
 * with `errorMessageMap`, any such ErrorXXX message will be replaced by a failed future with an exception.
 */
trait ErrorMessage

/**
 * Exception thrown when replying with an ErrorMessage.
 */
case class ErrorMessageExeption(msg: ErrorMessage) extends Exception(msg.toString)

object ErrorMessage {
  /**
   * To be used when transforming results of an actor request. Failures and exceptions will be rethrown
   * for transformation into failed futures. ErrorMessage messages will be thrown as ErrorMessageExeption.
   * <p/><p/>
   * Example usage:
   * {{{
   * val result: Future[ResultType] = (actor ? Request).map(ErrorMessage.errorMessageMap[ResultType])
   * }}}
   * @tparam T The actual resulting type.
   */
  def errorMessageMap[T: ClassTag]: (Any) => T = {
    // Checked first, so a Status.Failure reply fails the future with its cause instead of being
    // cast.
    case Status.Failure(cause) => throw cause
    case exception: Throwable => throw exception
    // ErrorMessage replies become failures, so callers never receive them as results.
    case errorMessage: ErrorMessage => throw ErrorMessageExeption(errorMessage)
    case m =>
      val tag = classTag[T]
      // A reply of any other type throws ClassCastException, which fails the mapped future. The
      // ClassTag matches a boxed reply to a primitive T too.
      tag.unapply(m).getOrElse(throw new ClassCastException(s"Cannot cast ${m.getClass.getName} to ${tag.runtimeClass.getName}"))
  }
}
