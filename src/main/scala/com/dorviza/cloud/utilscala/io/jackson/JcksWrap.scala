/*
 * Wraps any object so it can pass through Jackson as a JSON object holding the wrapped value's
 * Scala class name beside its data. Serialization writes that name, plus the value's own Jackson
 * form unless it is a singleton object. The deserializer reads the name back, resolves it through
 * the runtime mirror to a class or singleton object, and rebuilds the value inside a POJONode.
 */
package com.dorviza.cloud.utilscala.io.jackson

import akka.actor.ExtendedActorSystem
import org.slf4j.LoggerFactory

import scala.collection.immutable.Seq
import scala.reflect.runtime.universe._
import com.fasterxml.jackson.databind._
import com.dorviza.cloud.utilscala.Reflection
import com.fasterxml.jackson.core._
import com.fasterxml.jackson.databind.node.POJONode

case class JcksWrap(wrapped: AnyRef) extends JacksonSerializable

/**
 * Serializes anything, using the runtime class name as a manifest.
 * Otherwise uses the standard runtime serializer.
 */
object JcksWrap extends JacksonSerializationFunction[JcksWrap] with StaticManifestFunction[JcksWrap] with DeserializationFunctionFactory {

  private val log = LoggerFactory.getLogger(getClass)
  val MANIFEST_FIELD = "_jckswrapmnfst"
  val DATA_FIELD = "d"
  override val versionString: String = ""
  override val inType: Class[JcksWrap] = classOf[JcksWrap]
  override implicit val mirror: Mirror = Reflection mkMirror Some(getClass.getClassLoader)

  import Reflection._

  override def apply(wrap: JcksWrap, gen: JsonGenerator, serializers: SerializerProvider): Unit = {

    gen.writeStartObject()

    gen.writeFieldName(MANIFEST_FIELD)

    // A null wrapped value is written as an empty manifest with no data field; the deserializer
    // turns the empty manifest back into null.
    if (wrap.wrapped != null) {
      val cs = Reflection.classToClassSymbol(wrap.wrapped.getClass)
      val manifest = cs.fullName
      gen.writeString(manifest)

      // Singleton objects need no data, since deserialization returns the existing object instance
      // from the manifest alone.
      if (!cs.isModuleClass) {
        gen.writeFieldName(DATA_FIELD)
        // Delegates to whatever Jackson serializer is registered for the value's runtime class.
        serializers.findValueSerializer(wrap.wrapped.getClass, null).serialize(wrap.wrapped, gen, serializers)
      }

    } else {
      gen.writeString("")
    }

    gen.writeEndObject()
  }

  val deserializer = Some(new JacksonDeserializationFunction {
    override def apply(context: DeserializationContext, json: JsonNode): Either[JsonNode, (Seq[String], JsonNode)] = {
      import scala.util.Try

      // A missing manifest field is rejected below, while a present but empty one means a null
      // value.
      val manifest = Option(json.get(MANIFEST_FIELD)).map(_.asText()).orNull

      if (manifest == null) {
        throw new IllegalArgumentException(s"$MANIFEST_FIELD is required input")
      }

      val obj: AnyRef = if (manifest.isEmpty) {
        null
      } else {
        // A package-level object has only a forwarder class, without Scala type information
        // (no base classes): the object is meant then.
        val cs = Try {
          mirror.staticClass(manifest)
        }.filter(_.baseClasses.nonEmpty).recoverWith {
          case ex @ (_: ScalaReflectionException | _: NoSuchElementException) =>
            log trace ("didn't find class for manifest class {}, will try object", manifest)
            Try {
              try {
                mirror.staticModule(manifest).moduleClass.asClass
              } catch {
                case ex: Exception =>
                  log trace ("no module either", ex)
                  throw ex
              }
            }
        }.get

        if (cs.isModuleClass) {
          Reflection.objectAs[AnyRef](cs.module.asModule).get
        } else {
  
          val data = json get DATA_FIELD
          if (data == null) {
            throw new IllegalArgumentException(s"${DATA_FIELD} is required input")
          }
            
          // Jackson needs an explicit target class, taken from the symbol's runtime class
          context.getParser.getCodec.treeToValue(data, (mirror runtimeClass cs).asInstanceOf[Class[AnyRef]])
        }
      }

      Left(new POJONode(JcksWrap(obj)))
    }
  })

  /**
   * The same deserializer is returned whatever the manifest, class or actor system.
   */
  override def deserializationFunction(manifest: Seq[String], clazzO: Option[Class[_]], system: ExtendedActorSystem): Some[JacksonDeserializationFunction] =
    deserializer
}
