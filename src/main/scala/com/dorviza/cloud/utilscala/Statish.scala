package com.dorviza.cloud.utilscala

import java.util.function.Supplier

import com.dorviza.cloud.core.utiljava.core.jvm.StatishMaker.{StatishConstant, StatishDynamic}
import com.dorviza.cloud.core.utiljava.core.jvm.{Statish => JStatish, StatishMaker, StatishUntyped}

sealed trait Statish[+T <: AnyRef] extends StatishUntyped with (() => T) {
  override def get(): T
  override def apply(): T = get()
  /**
   * Covariance in T lets the same instance be viewed as a Java Statish of any supertype without
   * wrapping.
   */
  def asJava[X >: T]: JStatish[X] = this.asInstanceOf[JStatish[X]]
}

object Statish {

  object Implicits {

    implicit class JavaStatishWrap[+T <: AnyRef, X <: T](in: JStatish[X]) extends Statish[T] {

      /**
       * An already wrapped instance is unwrapped, so a wrap never delegates through another wrap.
       */
      val wrap: JStatish[X] = (in: AnyRef) match {
        case in: JavaStatishWrap[T, X] @unchecked => // This is for completeness but should never happen for now.
          in.unwrap
        case _ =>
          in
      }

      override def get(): X = wrap.get()

      private def unwrap: JStatish[X] = wrap

      override def isConstant(): Boolean = wrap.isConstant
    }

    implicit class JavaStatishToScala[T <: AnyRef](val in: JStatish[T]) extends AnyVal {
      def asScala: Statish[T] = in match {
        // Instances that already implement the Scala trait are returned as they are, so no extra
        // wrapper is added.
        case in: Statish[T] =>
          // This branch will match both JavaStatishWrap and "native" scala Statish instances.
          // Either way this is what we want.
          in
        case _ =>
          new JavaStatishWrap(in)
      }
    }
  }

  /**
   * Create a [[Statish]] expression with given code block.
   * This method is equivalent to the [[statish]] method.
   * @param code The expression to put in the Statish
   * @tparam T the type of the expression
   * @return A Statish expression
   */
  def apply[T <: AnyRef](code: => T): Statish[T] = maker.make(() => code).asInstanceOf[Statish[T]]

  /**
   * Create a [[Statish]] expression with given code block.
   * This method is equivalent to the [[apply]] method.
   * @param code The expression to put in the Statish
   * @tparam T the type of the expression
   * @return A Statish expression
   */
  def statish[T <: AnyRef](code: => T): Statish[T] = maker.make(() => code).asInstanceOf[Statish[T]]

  private val maker = new StatishMaker {
    // Each maker result mixes in the Scala trait, which is what lets the casts in apply and
    // statish succeed.
    override def makeConstant(code: Supplier[_]): StatishUntyped = new StatishConstant(code) with Statish[AnyRef]
    override def makeDynamic(code: Supplier[_]): StatishUntyped = new StatishDynamic(code) with Statish[AnyRef]
  }

}
