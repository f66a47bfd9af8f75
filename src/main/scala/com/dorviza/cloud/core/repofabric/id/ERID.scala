/*
 * Converts a Jackson tree node into an ERI; the ERI trait names this class as its deserializer, so
 * JSON strings are parsed by ERI.apply.
 */
package com.dorviza.cloud.core.repofabric.id

import com.fasterxml.jackson.databind.deser.std.StdNodeBasedDeserializer
import com.fasterxml.jackson.databind.node.{NullNode, POJONode, TextNode}
import com.fasterxml.jackson.databind.{DeserializationContext, JsonNode}

/**
  * Deserializer to be used with Jackson (as in REST servlets)
  */
class ERID extends StdNodeBasedDeserializer[ERI](classOf[ERI]) {
  override def convert(node: JsonNode, ctxt: DeserializationContext): ERI = node match {
    // An embedded object that is not an ERI makes this cast throw ClassCastException.
    case pojoNode: POJONode => pojoNode.getPojo.asInstanceOf[ERI]
    case textNode: TextNode => ERI(textNode.textValue())
    case _: NullNode => null
    case _ => throw new IllegalArgumentException("not a valid input " + node)
  }
}
