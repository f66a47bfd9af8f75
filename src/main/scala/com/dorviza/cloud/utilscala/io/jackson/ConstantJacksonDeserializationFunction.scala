/*
 * Ignores the context and input and always returns one fixed constant, wrapped as a Jackson POJO
 * node in a Left.
 */
package com.dorviza.cloud.utilscala.io.jackson

import com.fasterxml.jackson.databind._
import com.fasterxml.jackson.databind.node.POJONode

case class ConstantJacksonDeserializationFunction(constant: JacksonSerializable) extends JacksonDeserializationFunction {
  /**
   * Built once per instance, so every call returns this same Left and node.
   */
  val result = Left(new POJONode(constant))

  override def apply(context: DeserializationContext, in: JsonNode) = result
}
