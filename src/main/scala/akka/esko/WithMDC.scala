/*
 * A message paired with an MDC map. The extractor yields msg only when its runtime class matches
 * T.
 */
package akka.esko

import scala.reflect.{ClassTag, classTag}

trait WithMDC[+T] {
  def mdc: Map[String, String]
  def msg: T
}

object WithMDC {
  def unapply[T : ClassTag](wmdcs: WithMDC[T]): Option[T] = {
    val clazz = classTag[T].runtimeClass
    if (clazz.isInstance(wmdcs.msg)) Some(clazz.cast(wmdcs.msg).asInstanceOf[T]) else None
  }
}
