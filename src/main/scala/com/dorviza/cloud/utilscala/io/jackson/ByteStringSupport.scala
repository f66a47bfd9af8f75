/*
 * Makes Jackson write an akka ByteString as one binary value and read it back from one, instead of
 * as a sequence of numbers. It does not register the (de)serializers directly. It installs
 * modifiers, which Jackson calls after whichever module built a (de)serializer for a type. Each
 * modifier swaps in Writer or Reader for a ByteString type and passes every other type through
 * unchanged.
 */
package com.dorviza.cloud.utilscala.io.jackson

import akka.util.ByteString
import com.fasterxml.jackson.core.{JsonGenerator, JsonParser}
import com.fasterxml.jackson.databind.`type`.CollectionLikeType
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier
import com.fasterxml.jackson.databind._

/**
 * Writes an akka ByteString as binary and reads it back. It replaces, through modifiers, whatever
 * serializer another module (DefaultScalaModule sees a sequence) built for ByteString.
 */
object ByteStringSupport extends SimpleModule("ByteStringSupport") {

  private object Writer extends JsonSerializer[ByteString] {
    override def serialize(value: ByteString, gen: JsonGenerator, serializers: SerializerProvider): Unit =
      gen.writeBinary(value.toArray)
  }

  private object Reader extends JsonDeserializer[ByteString] {
    override def deserialize(p: JsonParser, ctxt: DeserializationContext): ByteString = ByteString(p.getBinaryValue)
  }

  /**
   * Tests assignability, not equality, because ByteString values are instances of its concrete
   * subclasses, which an exact class match would miss.
   */
  private def isByteString(t: JavaType) = classOf[ByteString].isAssignableFrom(t.getRawClass)

  setSerializerModifier(new BeanSerializerModifier {
    override def modifySerializer(config: SerializationConfig, beanDesc: BeanDescription, serializer: JsonSerializer[_]): JsonSerializer[_] =
      if (isByteString(beanDesc.getType)) Writer else serializer

    // Jackson may treat ByteString as collection-like, and then it asks these hooks rather than
    // the plain ones, so both are overridden.
    override def modifyCollectionLikeSerializer(config: SerializationConfig, valueType: CollectionLikeType, beanDesc: BeanDescription, serializer: JsonSerializer[_]): JsonSerializer[_] =
      if (isByteString(valueType)) Writer else serializer
  })

  setDeserializerModifier(new BeanDeserializerModifier {
    override def modifyDeserializer(config: DeserializationConfig, beanDesc: BeanDescription, deserializer: JsonDeserializer[_]): JsonDeserializer[_] =
      if (isByteString(beanDesc.getType)) Reader else deserializer

    override def modifyCollectionLikeDeserializer(config: DeserializationConfig, `type`: CollectionLikeType, beanDesc: BeanDescription, deserializer: JsonDeserializer[_]): JsonDeserializer[_] =
      if (isByteString(`type`)) Reader else deserializer
  })
}
