/*
 * Runs the wrapped reversal on the input and returns a Right pairing its out value with the
 * result.
 */
package com.dorviza.cloud.utilscala.io.jackson

import com.fasterxml.jackson.databind._

case class ReversalFunctionWrapper(reversal: ReversalFunction) extends JacksonDeserializationFunction {
  override def apply(context: DeserializationContext, in: JsonNode) = Right((reversal.out, reversal(context, in)))
}
