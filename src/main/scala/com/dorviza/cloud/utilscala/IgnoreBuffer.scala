/*
 * A mutable buffer that drops every write and always reads as empty, with a companion factory so
 * collection operations building an IgnoreBuffer get one back.
 */
package com.dorviza.cloud.utilscala

import scala.collection.generic.{CanBuildFrom, GenericCompanion, GenericTraversableTemplate, SeqFactory}
import scala.collection.mutable
import scala.collection.mutable.{Builder, IndexedSeqOptimized}

/**
  * A buffer that ignores everything put into it and always stays empty
  */
object IgnoreBuffer extends SeqFactory[IgnoreBuffer] with Serializable {
  /**
   * Reuses the factory's shared CanBuildFrom, cast to this element type, so built collections come
   * from newBuilder and start empty.
   */
  implicit def canBuildFrom[A]: CanBuildFrom[Coll, A, IgnoreBuffer[A]] = ReusableCBF.asInstanceOf[GenericCanBuildFrom[A]]
  override def newBuilder[A]:Builder[A,IgnoreBuffer[A]] = new IgnoreBuffer[A]
}
final class IgnoreBuffer[A] extends mutable.Buffer[A]
                                    with mutable.BufferLike[A, IgnoreBuffer[A]]
                                    with GenericTraversableTemplate[A, IgnoreBuffer]
                                    with mutable.Builder[A, IgnoreBuffer[A]]
                                    with IndexedSeqOptimized[A, IgnoreBuffer[A]]
                                    with mutable.IndexedSeq[A] {

  override def companion: GenericCompanion[IgnoreBuffer] = IgnoreBuffer
  override def length = 0
  /**
   * Any index yields the element type's null default (0 for Int) instead of throwing, although
   * length is 0.
   */
  override def apply(idx: Int) = null.asInstanceOf[A]
  override def update(idx: Int, elem: A): Unit = Unit
  override def clear(): Unit = Unit
  /**
   * The element is dropped; returning this keeps chained appends working.
   */
  override def +=(elem: A): this.type = this
  override def +=:(elem: A): this.type = this
  override def remove(n: Int) = null.asInstanceOf[A]
  override def insertAll(n: Int, iter: collection.Traversable[A]) = Unit
  override def iterator = Iterator.empty
  /**
   * As its own builder it returns itself, so the built result is empty whatever was added.
   */
  override def result() = this
}
