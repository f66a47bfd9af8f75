/*
 * Adds Future helpers built on FastFuture: tryify makes any outcome a successful Try, and
 * superTransform maps that Try through a partial function that may return Failure.
 */
package com.dorviza.cloud.utilscala

import _root_.akka.http.scaladsl.util.FastFuture

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}
import FastFuture.EnhancedFuture

object SuperFuture {
  def apply[T](future: Future[T]): SF[T] = new SF(future)
  implicit class SF[T](future: Future[T]) {
    /**
     * Like transform on normal Futures except guarantees Fast transformation and an unsuccessful Try as output allowed
     */
    def superTransform[U](transform : scala.PartialFunction[(scala.util.Try[T]), scala.util.Try[U]])
                         (implicit exec: ExecutionContext): Future[U] =
      tryify flatMap { tried ⇒
        // Unmatched Failures pass through, an unmatched Success becomes
        // IncompleteSuperTransformation, and an exception thrown by transform becomes a Failure.
        FastFuture(Try(transform.applyOrElse[Try[T], Try[U]](tried, {
          case Failure(t) ⇒ Failure(t)
          case _          ⇒ Failure(IncompleteSuperTransformation)
        })).flatten)
      }
    /**
     * Identity map through FastFuture; the value is unchanged.
     */
    def faster(implicit exec: ExecutionContext): Future[T] = future.fast.map(identity)(exec)
    def tryify(implicit exec: ExecutionContext): Future[Try[T]] = future.fast.map(Success(_)).recover { case ex => Failure(ex) }
  }
}

object IncompleteSuperTransformation extends Exception
