package com.dorviza.cloud.utilscala.io.jackson

import akka.actor.ExtendedActorSystem
import com.fasterxml.jackson.databind.node.POJONode
import com.fasterxml.jackson.databind.{DeserializationContext, JsonNode}

import scala.collection.immutable.Seq

/**
 * The reading twin of [[JacksonSerializationFunction]]. Left is the finished node; Right is a new
 * manifest and node, which are processed again.
 */
trait JacksonDeserializationFunction extends ((DeserializationContext, JsonNode) => Either[JsonNode, (Seq[String], JsonNode)])

/**
 * Reads the node as its class.
 */
trait DefaultJacksonDeserializationFunction extends JacksonDeserializationFunction {
  def clazz: Class[_]

  override def apply(context: DeserializationContext, in: JsonNode): Either[JsonNode, (Seq[String], JsonNode)] =
    Left(new POJONode(context.getParser.getCodec.treeToValue(in, clazz)))
}

trait DeserializationFunctionFactory {
  def deserializationFunction(manifest: Seq[String], clazzO: Option[Class[_]], system: ExtendedActorSystem): Option[JacksonDeserializationFunction]
}

class SchemaEvolutionException(message: String, cause: Throwable) extends RuntimeException(message, cause) {
  def this(message: String) = this(message, null)
}
