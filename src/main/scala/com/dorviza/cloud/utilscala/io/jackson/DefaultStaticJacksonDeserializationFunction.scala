/*
 * Gives the default deserialization function the runtime class of OUT, taken from its ClassTag.
 */
package com.dorviza.cloud.utilscala.io.jackson

import scala.reflect.{ClassTag, classTag}

case class DefaultStaticJacksonDeserializationFunction[OUT: ClassTag]() extends DefaultJacksonDeserializationFunction {
  override val clazz = classTag[OUT].runtimeClass.asInstanceOf[Class[OUT]]

}
