/*
 * Provides Jackson-based JSON and CBOR marshallers and unmarshallers for Akka HTTP, plus a bridge
 * to spray-json formats. JSON work goes through one lazily built shared ObjectMapper, while CBOR
 * goes through JacksonSerialization. The combined marshaller offers both encodings, so the
 * request's Accept header picks one. Each unmarshaller picks its decoder by the request content
 * type: the body is read as a string for JSON and as bytes for CBOR. The collection and map
 * variants build a Jackson JavaType from ClassTags so that element types survive erasure.
 */
package com.dorviza.cloud.utilscala.io.jackson

import akka.http.javadsl.marshallers
import akka.http.scaladsl.marshalling.{Marshaller, ToEntityMarshaller}
import akka.http.scaladsl.model.{ContentType, ContentTypeRange, ContentTypes, MediaType}
import akka.http.scaladsl.unmarshalling.{FromEntityUnmarshaller, Unmarshaller}
import com.dorviza.cloud.core.utiljava.hackson.ObjectMapperBuilder
import com.fasterxml.jackson.databind.`type`.{CollectionLikeType, MapLikeType}
import com.fasterxml.jackson.databind.{JavaType, MapperFeature, ObjectMapper}
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import spray.json.{DefaultJsonProtocol, JsonFormat}

import scala.collection.immutable.Seq
import scala.reflect.{ClassTag, classTag}

/**
  * This objects helps marshalling/unmarshalling object with jackson or spray serializer.
  * - it provides marshaller & unamarshaller for json & cbor as well as production marshaller based on accept header
  */
object JacksonForScalaAkka {

  /**
   * The cast to Binary gives a charset-free ContentType, which the byte-array marshaller and the
   * CBOR content-type range both need.
   */
  val cborMediaType: MediaType.Binary = MediaType.parse("application/cbor").right.get.asInstanceOf[MediaType.Binary]
  val cborContentType: ContentType.Binary = akka.http.scaladsl.model.ContentType(cborMediaType)

  def builder(): ObjectMapperBuilder = ObjectMapperBuilder.builder()

  /**
   * Each call returns a fresh mapper. Sorting properties alphabetically keeps the key order of
   * serialized output stable.
   */
  def newObjectMapper: ObjectMapper = builder()
    .enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
    .addModule(TreeSupport)
    .addModule(ByteStringSupport)
    .addModule(DefaultScalaModule)
    .addModule(SpraySupport.SprayModule)
    .addModule(AkkaStaticSupport)
    .build()

  /**
   * Built on first use and then shared by every JSON marshaller, by toJson and fromJson, and by
   * jacksonFormat.
   */
  lazy val sharedObjectMapper: ObjectMapper = newObjectMapper

  implicit val anyJsonMarshaller: ToEntityMarshaller[Any] =
    // The Java-DSL marshaller is adapted to Scala, and map casts its Java entity type to the Scala
    // RequestEntity.
    marshallers.jackson.Jackson.marshaller(sharedObjectMapper).asScala.map(_.asInstanceOf[akka.http.scaladsl.model.RequestEntity])
  /**
   * The unchecked cast works because the underlying marshaller accepts Any.
   */
  def jsonMarshaller[T]: ToEntityMarshaller[T] = anyJsonMarshaller.asInstanceOf[ToEntityMarshaller[T]]

  implicit val anyCborMarshaller: ToEntityMarshaller[Any] = Marshaller.byteArrayMarshaller(cborContentType).compose(toCbor)
  def cborMarshaller[T]: ToEntityMarshaller[T] = anyCborMarshaller.asInstanceOf[ToEntityMarshaller[T]]

  /**
   * Marshaller.oneOf chooses JSON or CBOR by matching each marshaller's content type against the
   * Accept header.
   */
  implicit val anyMarshaller: ToEntityMarshaller[Any] = Marshaller.oneOf(anyJsonMarshaller, anyCborMarshaller)
  def jacksonMarshaller[T]: ToEntityMarshaller[T] = anyMarshaller.asInstanceOf[ToEntityMarshaller[T]]

  /**
   * Bodies with a content type other than JSON or CBOR are rejected by firstOf as unsupported.
   */
  def jacksonUnmarshaller[T: ClassTag]: FromEntityUnmarshaller[T] = Unmarshaller.firstOf(
    Unmarshaller.stringUnmarshaller.forContentTypes(ContentTypeRange(ContentTypes.`application/json`)).map(fromJson[T]),
    Unmarshaller.byteArrayUnmarshaller.forContentTypes(ContentTypeRange(cborContentType)).map(fromCbor[T])
  )

  /**
   * Seq here is the immutable Seq imported above.
   */
  def jacksonSeqUnmarshaller[T: ClassTag]: FromEntityUnmarshaller[Seq[T]] = jacksonCollectionUnmarshaller[T, Seq[T]]

  def jacksonCollectionUnmarshaller[T: ClassTag, C <: Iterable[T] : ClassTag]: FromEntityUnmarshaller[C] = {
    // For example, C = List[Foo] and T = Foo give a type of List with element Foo, so elements are
    // read as Foo rather than as generic values.
    val t: CollectionLikeType = com.fasterxml.jackson.databind.`type`.TypeFactory.defaultInstance().constructCollectionLikeType(classTag[C].runtimeClass, classTag[T].runtimeClass)
    Unmarshaller.firstOf(
      Unmarshaller.stringUnmarshaller.forContentTypes(ContentTypeRange(ContentTypes.`application/json`)).map(x=>fromJson[C](x,t)),
      Unmarshaller.byteArrayUnmarshaller.forContentTypes(ContentTypeRange(cborContentType)).map(x=>fromCbor[C](x,t))
    )
  }

  def jacksonMapUnmarshaller[K: ClassTag, V: ClassTag]: FromEntityUnmarshaller[Map[K, V]] = jacksonAnyMapUnmarshaller[K, V, Map[K, V]]

  def jacksonAnyMapUnmarshaller[K: ClassTag, V: ClassTag, M <: Map[K, V] : ClassTag]: FromEntityUnmarshaller[M] = {
    // The map type is built from the runtime classes of M, K and V, for example Map with String
    // keys and Foo values.
    val t: MapLikeType = com.fasterxml.jackson.databind.`type`.TypeFactory.defaultInstance().constructMapLikeType(classTag[M].runtimeClass, classTag[K].runtimeClass, classTag[V].runtimeClass)
    Unmarshaller.firstOf(
      Unmarshaller.stringUnmarshaller.forContentTypes(ContentTypeRange(ContentTypes.`application/json`)).map(x=>fromJson[M](x,t)),
      Unmarshaller.byteArrayUnmarshaller.forContentTypes(ContentTypeRange(cborContentType)).map(x=>fromCbor[M](x,t))
    )
  }

  def toJson(value: Any): String = sharedObjectMapper.writeValueAsString(value)

  /**
   * Used by the collection and map unmarshallers, whose JavaType keeps the type arguments.
   */
  def fromJson[T](json: String, t : JavaType): T = sharedObjectMapper.readerFor(t).readValue(json)

  /**
   * Only the erased runtime class of T is used, so type arguments of a generic T are lost.
   */
  def fromJson[T: ClassTag](json: String): T = sharedObjectMapper.readerFor(classTag[T].runtimeClass).readValue(json)

  /**
   * Reading converts the spray AST to a Jackson tree before binding it. Writing goes through
   * valueToTree and back to spray.
   */
  def jacksonFormat[T: ClassTag](): JsonFormat[T] = {
    DefaultJsonProtocol.jsonFormat[T](
      spray => sharedObjectMapper.readerFor(classTag[T].runtimeClass).readValue(SpraySupport.sprayToJackson(spray)),
      t => SpraySupport.jacksonToSpray(sharedObjectMapper.valueToTree(t))
    )
  }

  /**
   * CBOR output comes from JacksonSerialization, not from sharedObjectMapper.
   */
  def toCbor(value: Any): Array[Byte] = JacksonSerialization.out(JacksonSerializationFormats.CBOR, value)

  def fromCbor[T: ClassTag](cbor: Array[Byte]): T = JacksonSerialization.in[T](JacksonSerializationFormats.CBOR, cbor)

  /**
   * This is the JavaType overload, used by the collection and map unmarshallers.
   */
  def fromCbor[T](cbor: Array[Byte], t : JavaType): T = JacksonSerialization.in[T](JacksonSerializationFormats.CBOR, cbor,t)

}
