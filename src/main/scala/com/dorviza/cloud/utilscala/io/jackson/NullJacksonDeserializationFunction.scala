/*
 * Maps any input to Jackson's shared null node in a Left, ignoring both context and input.
 */
package com.dorviza.cloud.utilscala.io.jackson

import com.fasterxml.jackson.databind._
import com.fasterxml.jackson.databind.node.NullNode

case object NullJacksonDeserializationFunction extends JacksonDeserializationFunction {
  override def apply(context: DeserializationContext, in: JsonNode) = Left(NullNode.getInstance())
}
