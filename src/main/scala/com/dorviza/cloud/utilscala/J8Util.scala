/*
 * Adapts Java iterators into sequential streams or into iterators that swallow exceptions, and
 * reads a class's package attributes into a Version.
 */
package com.dorviza.cloud.utilscala

import java.util.Spliterators
import java.util.stream.StreamSupport

object J8Util {
  /**
   * Unknown size with ORDERED keeps encounter order; false makes the stream sequential.
   */
  def iterStream[T](iter: java.util.Iterator[T]): java.util.stream.Stream[T] = StreamSupport.stream(
    Spliterators.spliteratorUnknownSize[T](iter, java.util.Spliterator.ORDERED), false)

  def ignoreExeptionIter[T](iter: java.util.Iterator[T]): java.util.Iterator[T] = new java.util.Iterator[T] {
    override def hasNext: Boolean = {
      try iter.hasNext
      catch {
        case _: Exception => false
      }
    }

    override def next(): T = {
      try return iter.next()
      catch {
        case _: Exception =>
      }
      // Reached only when next threw, so a failing element comes back as null.
      null.asInstanceOf[T]
    }

    override def remove(): Unit = {
      try iter.remove()
      catch {
        case _: Exception =>
      }
    }
  }

  def version(c: Class[_]): Version = {
    // Each null package attribute becomes "dev".
    def definedOrDev(str: String): String = Option(str) match {
      case Some(value) => value
      case None    => "dev"
    }

    val pack = c.getPackage
    Version(definedOrDev(pack.getImplementationVendor), definedOrDev(pack.getImplementationTitle), definedOrDev(pack.getImplementationVersion))
  }
}
