/*
 * Converts spray-json values to Jackson trees and back, and wraps both directions in a module so
 * an ObjectMapper can read and write JsValue fields. Writing turns the JsValue into a JsonNode and
 * hands it to the generator. Reading parses a tree and converts it to a JsValue. Numbers pass
 * through BigDecimal both ways, so no digits are lost.
 */
package com.dorviza.cloud.utilscala.io.jackson

import com.fasterxml.jackson.core.{JsonGenerator, JsonParser}
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.{DeserializationContext, DeserializationFeature, JsonDeserializer, JsonNode, JsonSerializer, ObjectMapper, SerializerProvider}
import spray.json._

import scala.collection.JavaConverters._

/**
 * Converts between spray-json values and Jackson trees, and lets Jackson read and write JsValues.
 */
object SpraySupport {
  /**
   * Exact big decimals keep the scale as given, so 1.50 stays 1.50 rather than being normalized to
   * 1.5.
   */
  private val nodes = JsonNodeFactory.withExactBigDecimals(true)
  // reads floats as BigDecimal, so no digit is lost on the way to a JsNumber
  private val treeReader = new ObjectMapper().reader(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS).`with`(nodes)

  def sprayToJackson(js: JsValue): JsonNode = js match {
    case JsObject(fields) =>
      val o = nodes.objectNode()
      fields.foreach { case (k, v) => o.set[JsonNode](k, sprayToJackson(v)) }
      o
    case JsArray(elements) =>
      val a = nodes.arrayNode()
      elements.foreach(v => a.add(sprayToJackson(v)))
      a
    case JsString(s) => nodes.textNode(s)
    case JsNumber(n) => nodes.numberNode(n.bigDecimal)
    case JsBoolean(b) => nodes.booleanNode(b)
    case JsNull => nodes.nullNode()
  }

  def jacksonToSpray(node: JsonNode): JsValue = node match {
    case null => JsNull
    case o if o.isObject => JsObject(o.fields().asScala.map(e => e.getKey -> jacksonToSpray(e.getValue)).toMap)
    case a if a.isArray => JsArray(a.elements().asScala.map(jacksonToSpray).toVector)
    case s if s.isTextual => JsString(s.textValue())
    case n if n.isNumber => JsNumber(BigDecimal(n.decimalValue()))
    case b if b.isBoolean => JsBoolean(b.booleanValue())
    // spray-json has no binary or POJO type, so both become strings of their asText, which is
    // Base64 for a binary node; any other node kind, such as a missing node, becomes JsNull.
    case b if b.isBinary => JsString(b.asText())
    case p if p.isPojo => JsString(p.asText())
    case _ => JsNull
  }

  private object SprayWriter extends JsonSerializer[JsValue] {
    override def serialize(value: JsValue, gen: JsonGenerator, serializers: SerializerProvider): Unit =
      gen.writeTree(sprayToJackson(value))
  }

  private class SprayReader[T <: JsValue] extends JsonDeserializer[T] {
    override def deserialize(p: JsonParser, ctxt: DeserializationContext): T =
      jacksonToSpray(treeReader.readTree(p)).asInstanceOf[T]

    /**
     * Jackson calls this for a JSON null token instead of deserialize, so a null field reads as
     * JsNull rather than a Java null.
     */
    override def getNullValue(ctxt: DeserializationContext): T = JsNull.asInstanceOf[T]
  }

  object SprayModule extends SimpleModule("SprayModule") {
    addSerializer(classOf[JsValue], SprayWriter)
    Seq(classOf[JsValue], classOf[JsObject], classOf[JsArray], classOf[JsString], classOf[JsNumber], classOf[JsBoolean])
      .foreach(c => addDeserializer(c.asInstanceOf[Class[JsValue]], new SprayReader[JsValue]))
  }
}
