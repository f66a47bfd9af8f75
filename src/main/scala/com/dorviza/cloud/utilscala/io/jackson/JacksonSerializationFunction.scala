/*
 * Defines functions that write a JacksonSerializable value to a Jackson JsonGenerator, each
 * carrying a manifest of strings. A static manifest is built from the full name of the input
 * class's reflection symbol followed by a version string. The default variant hands writing to a
 * wrapped JsonSerializer, while the manifest-only variant writes JSON null and never calls its
 * serializer. A factory trait returns an optional function for a given class, serializer, version
 * and actor system.
 */
package com.dorviza.cloud.utilscala.io.jackson

import akka.actor.ExtendedActorSystem
import com.dorviza.cloud.utilscala.Reflection
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.{JsonSerializer, SerializerProvider}

import scala.collection.immutable.Seq
import scala.reflect.runtime.{universe => u}

/**
 * IN is contravariant, so a function written for a supertype can be used where one for a subtype
 * is expected.
 */
trait JacksonSerializationFunction[-IN <: JacksonSerializable] extends ((IN, JsonGenerator, SerializerProvider) ⇒ Unit) {
  def manifest: Seq[String]
}

trait StaticManifestFunction[IN <: JacksonSerializable] {
  // The self-type limits mixing in to serialization functions, which is what lets manifest below
  // override theirs.
  this: JacksonSerializationFunction[IN] ⇒
  implicit def mirror: u.Mirror

  val versionString: String
  val inType: Class[IN]

  def typeStrings: String = {
    Reflection.classToClassSymbol(inType).fullName
  }

  /**
   * Lazy, so it is computed on first access rather than during trait initialization; for a class
   * a.b.Foo with version "1" it is Seq("a.b.Foo", "1").
   */
  override final lazy val manifest: Seq[String] = Seq(typeStrings, versionString)
}


trait DefaultJacksonSerializationFunction[IN <: JacksonSerializable] extends JacksonSerializationFunction[IN] {
  def serializer: JsonSerializer[IN]

  final override def apply(value: IN, gen: JsonGenerator, serializers: SerializerProvider): Unit = {
    serializer.serialize(value, gen, serializers)
  }
}

case class DefaultStaticJacksonSerializationFunction[IN <: JacksonSerializable](override val inType: Class[IN],
                                                                                override val serializer: JsonSerializer[IN],
                                                                                override val versionString: String)
                                                                               (implicit override val mirror: u.Mirror) extends DefaultJacksonSerializationFunction[IN] with StaticManifestFunction[IN]

case class ManifestOnlySerializationFunction[IN <: JacksonSerializable](override val inType: Class[IN], serializer: JsonSerializer[JacksonSerializable], override val versionString: String)
                                                                        (implicit override val mirror: u.Mirror) extends JacksonSerializationFunction[IN] with StaticManifestFunction[IN] {
  /**
   * The value is ignored and only JSON null is written.
   */
  override def apply(value: IN, gen: JsonGenerator, serializers: SerializerProvider): Unit = gen.writeNull
}

trait SerializationFunctionFactory {
  def serializationFunction[IN <: JacksonSerializable](clazz: Class[IN], serializer: JsonSerializer[IN], versionString: String, system: ExtendedActorSystem): Option[JacksonSerializationFunction[IN]]
}
