package com.dorviza.cloud.utilscala.io.jackson

import java.util.concurrent.TimeUnit.DAYS

import akka.actor.ExtendedActorSystem
import akka.serialization.SerializationExtension
import com.dorviza.cloud.utilscala.Reflection._
import com.dorviza.cloud.utilscala.io.jackson.annotations.{deserializer, serializer, version}
import com.fasterxml.jackson.core.{JsonGenerator, Version}
import com.fasterxml.jackson.databind.deser.Deserializers
import com.fasterxml.jackson.databind.deser.std.StdNodeBasedDeserializer
import com.fasterxml.jackson.databind.node.{ArrayNode, JsonNodeFactory, ObjectNode, POJONode}
import com.fasterxml.jackson.databind.ser.{BeanSerializerModifier, ResolvableSerializer}
import com.fasterxml.jackson.databind.{BeanDescription, DeserializationConfig, DeserializationContext, JavaType, JsonDeserializer, JsonNode, JsonSerializer, Module, ObjectMapper, SerializationConfig, SerializerProvider}
import com.google.common.cache.{CacheBuilder, CacheLoader}
import com.google.common.util.concurrent.UncheckedExecutionException
import org.slf4j.LoggerFactory

import scala.collection.immutable.Seq
import scala.reflect.ClassTag
import scala.reflect.runtime.universe._
import scala.util.{Failure, Success, Try}

object SchemaEvolution {

  /**
   * Throws ClassCastException unless the serializer bound to JacksonSerializable is a
   * JacksonSerializer.
   */
  def apply(system: ExtendedActorSystem): SchemaEvolution = {
    SerializationExtension(system).serializerFor(classOf[JacksonSerializable]).asInstanceOf[JacksonSerializer].schemaEvolution
  }

  /**
   * Exact BigDecimals keep the scale of decimal numbers, so 1.10 stays 1.10 instead of becoming
   * 1.1.
   */
  val nodeFactory = JsonNodeFactory.withExactBigDecimals(true)

  val MANIFEST_FIELD = "_jcksmnfst"
  val DATA_FIELD = "d"

  /**
   * Example: manifest ("a.B", "1") with data {"x":1} gives {"_jcksmnfst":["a.B","1"],"d":{"x":1}}.
   */
  def makeManifestEncapsulation(manifest: Seq[String], data: JsonNode): ObjectNode = {
    val ar = nodeFactory.arrayNode()
    for(x <- manifest) {
      ar.add(x)
    }
    val out = nodeFactory.objectNode()
    out.replace(MANIFEST_FIELD, ar)
    out.replace(DATA_FIELD, data)
    out
  }
}

/**
  * The schema evolution system for the Jackson serializer.
  *
  * ==For developers==
  *
  * The non-trivial logic of this class concerns figuring out and lazily evaluating serialisation
  * and deserialisation functions, and making sure those functions are accessible from the associated
  * ObjectMapper.
  *
  *  - To serialise, the ObjectMapper spots our marker trait `JacksonSerializable` and calls
  * our custom serialiser from `SchemaEvolutionSerializerModifier`. This creates a new
  * `SchemaEvolutionSerializer` instance, and in its constructor, that instance calls the
  * inner method `serializationFunction` to get the function that should eventually be called.
  * That function returns a `JacksonSerializationFunction` and is fetched from configuration
  * or annotations of the type being serialised.
  *  - To deserialise, the ObjectMapper falls back to `SchemaEvolutionDeserializer` for our marker trait
  * and its abstract subtypes, found through `SchemaEvolutionDeserializers`. It recurses through the tree
  * and applies the deserialisation function of every manifest it finds.
  *
  * Points of customisation:
  *
  *  - For serialisation, we use the config system described in [[JacksonConfig]]. This will put
  * a serialisation function or factory classname in the configuration of a class. If a serialisation
  * function is found, it is used directly. If a serialisation function factory is found, it is instantiated
  * with no-arg constructor and the serialisation function it returns is used.
  *  - If such configuration is not found, we look for a [[com.dorviza.cloud.utilscala.io.jackson.annotations.serializer]]
  * annotation on the class. The annotation points to a factory or a a serialisation function, similar to the config.
  *  - If no annotation is found, we look for a serialisation function in the companion object of the class.
  *  - If no such function is found, we call back to the default Jackson serialisation function.
  *
  * Analogously, for deserialising, the same procedure is followed but using the classes
  * [[JacksonDeserializationFunction]] and [[DeserializationFunctionFactory]], and
  * the annotation [[com.dorviza.cloud.utilscala.io.jackson.annotations.deserializer]].
  *
  * Another point of customisation for serializer functions:
  *
  *  - The version annotation. This is also added to the manifest, so that the deserialising side
  * knows which version of the class it is reading.
  *
  * @param system A `akka.actor.ExtendedActorSystem`: the schema evolution system needs to
  *               load classes and objects dynamically, to read configuration, and to eventually pass it
  *               to the factories for serialisation and deserialisation functions.
  * @param _objectMapper A parameter-less method that gives back the object mapper that this schema evolution
  *                      instance is connected to. It is used to look up the serialisation function of a class.
  */
class SchemaEvolution private[jackson](system: ExtendedActorSystem, _objectMapper: => ObjectMapper)
  extends Module {

  private val log = LoggerFactory.getLogger(classOf[SchemaEvolution])

  override def getModuleName(): String = this.getTypeId.toString

  private val schemaConfig = JacksonConfig(system.settings.config)

  implicit private val mirror = mkMirror(Some(system.dynamicAccess.classLoader))

  override def setupModule(context: Module.SetupContext): Unit = {
    context.addBeanSerializerModifier(SchemaEvolutionSerializerModifier)
    context.addDeserializers(SchemaEvolutionDeserializers)
  }

  override def version(): Version = Version.unknownVersion()

  /**
   * The by-name mapper is evaluated once, on first use, so it need not exist while this module is
   * being constructed.
   */
  private lazy val objectMapper: ObjectMapper = _objectMapper

  def serializationFunction[IN <: JacksonSerializable](clazz: Class[IN]): Option[JacksonSerializationFunction[IN]] = {
    @scala.annotation.tailrec
    def unwrap(ser: JsonSerializer[_]): Option[JacksonSerializationFunction[IN]] = {
      ser match {
        case s: SchemaEvolutionSerializer => Some(s.function)
        case null => None
        case _ => unwrap(ser.getDelegatee)
      }
    }
    // Jackson may wrap our serializer. The delegatee chain is followed until a
    // SchemaEvolutionSerializer is found, giving None if the chain ends without one.
    unwrap(objectMapper.getSerializerProviderInstance().findValueSerializer(clazz))
  }

  def deserializationFunction(manifest: Seq[String]): JacksonDeserializationFunction = {
    try {
      // Guava wraps loader exceptions. The cause is rethrown so callers see the
      // SchemaEvolutionException raised by load. Failed loads are not cached, so a bad manifest is
      // resolved again on every call.
      deserializationCache.get(manifest)
    } catch {
      case e @ (_ : UncheckedExecutionException | _ : java.util.concurrent.ExecutionException) =>
        log.error("error resolving deserialisationfunction", e)
        throw e.getCause
    }
  }

  /**
    * BeanSerializerModifier to add custom logic.
    */
  private object SchemaEvolutionSerializerModifier extends BeanSerializerModifier {

    private val CLAZZ = classOf[JacksonSerializable]

    override def modifySerializer(config: SerializationConfig,
                                  beanDesc: BeanDescription,
                                  serializer: JsonSerializer[_]): JsonSerializer[JacksonSerializable] = {
      // only replace serialization for classes that inherit from our marker trait
      if (CLAZZ.isAssignableFrom(beanDesc.getBeanClass)) {
        new SchemaEvolutionSerializer(beanDesc,
          serializer.asInstanceOf[JsonSerializer[JacksonSerializable]])
      } else {
        // Classes outside the marker trait keep the serializer Jackson built.
        serializer.asInstanceOf[JsonSerializer[JacksonSerializable]]
      }
    }
  }

  private class SchemaEvolutionSerializer(beanDesc: BeanDescription,
                                          serializer: JsonSerializer[JacksonSerializable]
                                         ) extends JsonSerializer[JacksonSerializable] with ResolvableSerializer {

    val clazz = beanDesc.getBeanClass.asInstanceOf[Class[JacksonSerializable]]

    /**
     * Resolved once, when Jackson builds this serializer. A lookup failure therefore surfaces
     * there rather than on each serialize call.
     */
    val function = serializationFunction

    override def serialize(value: JacksonSerializable, gen: JsonGenerator, serializers: SerializerProvider): Unit = {
      // Writes the same layout as makeManifestEncapsulation. function.apply must write exactly one
      // value for the data field.
      gen.writeStartObject()
      gen.writeFieldName(SchemaEvolution.MANIFEST_FIELD)
      gen.writeStartArray()
      for (m <- function.manifest) {
        gen.writeString(m)
      }
      gen.writeEndArray()
      gen.writeFieldName(SchemaEvolution.DATA_FIELD)
      function.apply(value, gen, serializers)
      gen.writeEndObject()
    }

    override def getDelegatee(): JsonSerializer[JacksonSerializable] = serializer

    /**
     * Jackson resolves only the outer serializer, so the wrapped bean serializer is resolved here.
     */
    override def resolve(provider: SerializerProvider): Unit = {
      serializer match {
        case r: ResolvableSerializer => r.resolve(provider)
        case _ =>
      }
    }

    private def serializationFunction: JacksonSerializationFunction[JacksonSerializable] = {
      try {
        // Without a version annotation the manifest version is the empty string.
        val versionString = annotation[version](clazz).map(_.value).getOrElse("")
        val cs = classToClassSymbol(clazz)
        // Order: config, then annotation, then companion, then manifest-only for objects, then the
        // default Jackson serialisation.
        Some(cs.fullName)
          .flatMap(schemaConfig.get) // config exists for this exact class
          .flatMap(_.serializer.clazz)
          .map {
            className =>
              log.debug("found serializer {} from config for {}", List(className, clazz.getCanonicalName): _*)
              // The configured name is tried as a class first, then as an object. If both fail,
              // .get throws and the error is wrapped below.
              Try(mirror.staticClass(className)).recoverWith {
                case s : ScalaReflectionException =>
                  log.trace("didn't find class for serializer {} from config for {}, will try object", List(className, clazz.getCanonicalName, s): _*)
                  Try(mirror.staticModule(className))
              }.get
          }.orElse{
            // serializer is specified in an annotation
            annotation[serializer](clazz).map(_.clazz).map(c => classToClassSymbol(c))
          }.map(s => resolveSerializer(s, versionString)).orElse{
            // maybe we have a companion object with a serialization function?
            Try(resolveSerializer(cs, versionString)) match {
              case Success(f) => Option(f)
              case Failure(e) =>
                log.trace("failed to resolve companion object for serializer", e)
                None
            }
          }.orElse{
            // just use the manifest only
            if (cs.isModuleClass) {
              objectAs[JacksonSerializable](mirror.moduleSymbol(clazz)).map(_ => new ManifestOnlySerializationFunction(clazz, serializer, versionString))
            } else
              None
          }
          .getOrElse(new DefaultStaticJacksonSerializationFunction(clazz, serializer, versionString))
      } catch {
        case e : SchemaEvolutionException =>
          throw e // no use wrapping this in another SchemaEvolutionException
        case e : Exception =>
          throw new SchemaEvolutionException(s"finding serializer for $clazz threw exception", e)
      }
    }

    /**
     * The symbol is first tried as a factory: a class built with no arguments, or an object. If
     * the factory is absent or returns None, the symbol is tried as a function, with a class built
     * from (clazz, serializer, version, system). A factory that throws gets no fallback.
     */
    private def resolveSerializer(s: Symbol, version: String)(implicit mirror: Mirror): JacksonSerializationFunction[JacksonSerializable] = {
      Try {
        (
          s match {
            case cs : ClassSymbol => classInstanceOrObjectAs[SerializationFunctionFactory](cs.asClass)()
            case ms : ModuleSymbol => objectAs[SerializationFunctionFactory](ms.asModule)
          }
        ).flatMap{
          sff =>
            sff.serializationFunction(clazz, serializer, version, system)
        }
      }.map(
        _.orElse{
          s match {
            case cs: ClassSymbol =>
              classInstanceOrObjectAs[JacksonSerializationFunction[JacksonSerializable]](cs.asClass)(clazz, serializer, version, system)
            case ms: ModuleSymbol => objectAs[JacksonSerializationFunction[JacksonSerializable]](ms.asModule)
          }
        }
      ) match {
        case Success(Some(f)) => f
        case Success(None) => throw new SchemaEvolutionException(s"$s is not a serializer factory or function")
        case Failure(e) => throw new SchemaEvolutionException(s"$s as serializer resolving threw exception", e)
      }
    }

  }

  private object SchemaEvolutionDeserializers extends Deserializers.Base {

    private val CLAZZ = classOf[JacksonSerializable]

    override def findBeanDeserializer(javaType: JavaType,
                                      config: DeserializationConfig,
                                      beanDesc: BeanDescription): JsonDeserializer[_] = {
      javaType.getRawClass match {
        case CLAZZ => SchemaEvolutionDeserializer
        // Concrete subtypes get null, so Jackson uses its normal deserializer for them. Only the
        // trait and abstract subtypes need the manifest to pick a type.
        case c if CLAZZ.isAssignableFrom(c) && classToClassSymbol(c).isAbstract => SchemaEvolutionDeserializer
        case _ => null
      }
    }

  }

  private object SchemaEvolutionDeserializer extends StdNodeBasedDeserializer[AnyRef](classOf[AnyRef]) {

    import scala.collection.JavaConverters._

    override def convert(node: JsonNode, ctxt: DeserializationContext): AnyRef = {
      // A POJONode means some function already built the object. Any other tree is returned
      // wrapped in NodeWrap.
      recurse(ctxt, node, None) match {
        case pojoContent: POJONode => pojoContent.getPojo // this was already deserialised
        case otherNode => NodeWrap(otherNode) // not deserialised into an object, wrap the node
      }

    }

    /**
     * Rewrites the tree in place: object fields and array slots are replaced with their processed
     * values. For an envelope, the body is processed before its own manifest, so nested envelopes
     * are handled innermost first.
     */
    private def recurse(ctxt: DeserializationContext, node: JsonNode, manifestOption: Option[Seq[String]]): JsonNode = {
      manifestOption match {
        case Some(manifest) =>
          // recurse into the body first, then apply the deserialization function of the manifest,
          // which may give back a new manifest to apply in turn
          val handledBody = recurse(ctxt, node, None)
          val f = deserializationFunction(manifest)
          f.apply(ctxt, handledBody) match {
            case Left(n) =>
              n
            // Right hands back a new manifest and node, which are processed again as a fresh
            // envelope. Only Left ends the chain.
            case Right((newManifest, newNode)) =>
              recurse(ctxt, newNode, Some(newManifest))
          }
        case None =>
          // in this case, we have not yet looked at the content, so
          // we might need to recurse or set manifest to kick in
          if (node.isObject) {
            val tree = node.asInstanceOf[ObjectNode]
            val manifestNode = tree.get(SchemaEvolution.MANIFEST_FIELD)
            val data = tree.get(SchemaEvolution.DATA_FIELD)
            // An object counts as an envelope only when both fields are present. Any other fields
            // on an envelope are ignored.
            if (manifestNode == null || data == null) {
              for(entry <- tree.fields().asScala) {
                entry.setValue(recurse(ctxt, entry.getValue, None))
              }
              tree
            } else {
              // Throws ClassCastException if the manifest field is not an array. Each element is
              // read with asText.
              val manifest = manifestNode.asInstanceOf[ArrayNode].elements().asScala.map(_.asText()).to[Seq]
              recurse(ctxt, data, Some(manifest))
            }
          } else if (node.isArray) {
            val arr = node.asInstanceOf[ArrayNode]
            for(i <- 0 until arr.size()) {
              arr.set(i, recurse(ctxt, arr.get(i), None))
            }
            arr
          } else {
            // leaf of the tree
            node
          }
      }
    }
  }

  private val deserializationLookup = new CacheLoader[Seq[String], JacksonDeserializationFunction]() {
    override def load(manifest: Seq[String]): JacksonDeserializationFunction = {
      // An empty manifest resolves to NullJacksonDeserializationFunction without any lookup.
      if (manifest.size == 0) {
        NullJacksonDeserializationFunction
      } else {
        try {
          // A one-element manifest makes manifest(1) throw. The catch below turns that into a
          // SchemaEvolutionException. Elements past the second are not read here, but the whole
          // manifest still goes to the resolved functions.
          val (manifestClassString, manifestVersionString) = (manifest(0), manifest(1))

          // A name that is neither a class nor an object is not an error: foundO is None, and only
          // config lookups can still match.
          // A package-level object has only a forwarder class, without Scala type information
          // (no base classes): the object is meant then.
          val foundO = Try(mirror.staticClass(manifestClassString)).filter(_.baseClasses.nonEmpty).recoverWith {
            case s @ (_ : ScalaReflectionException | _ : NoSuchElementException) =>
              log.trace("didn't find class for manifest class {}, will try object", Array[AnyRef](manifestClassString): _*)
              Try{
                try {
                  mirror.staticModule(manifestClassString).moduleClass.asClass
                } catch {
                  case t : Exception =>
                    log.trace("no module either", t)
                    throw t
                }
            }
          }.toOption

          val clazzO = foundO.map(cls => mirror.runtimeClass(cls))

          // only classes and objects of the marker trait are resolved from the manifest itself
          val csO = foundO.filter(cs => classOf[JacksonSerializable].isAssignableFrom(mirror.runtimeClass(cs)))

          // Order: version-specific config, then default config, then annotation, then companion,
          // then object constant, then plain class deserialisation.
          // NullJacksonDeserializationFunction is used if none match.
          schemaConfig
            .get(manifestClassString) // config exists for this exact class
            .map(_.deserializer).flatMap{
            d => d.versions
              .flatMap(_.get(manifestVersionString)) // config exists for this version of the class
          }.map(className => {
            log.debug("found deserializer {} from config for {}", List(className, manifest): _*)
            // Tried as a class, then as an object. If both fail, .get throws and the error is
            // wrapped below.
            Try(mirror.staticClass(className))
              .recoverWith {
                case s : ScalaReflectionException =>
                  log.trace("didn't find class for deserializer {} from config for {}, will try object", List(className, manifest, s): _*)
                  Try(mirror.staticModule(className))
              }.map(resolveDeserializer(clazzO, _, checkFunction = true, manifest)).get
          }).orElse {
            // no specific config for this version, but maybe a default?
            schemaConfig.get(manifestClassString).flatMap(_.deserializer.default).map{
              className =>
                log.debug("found default deserializer {} from config for {}", List(className, manifest): _*)
                Try(mirror.staticClass(className)).recoverWith {
                  case s : ScalaReflectionException =>
                    log.trace("didn't find class for default deserializer {} from config for {}, will try object", List(className, manifest, s): _*)
                    Try(mirror.staticModule(className))
                }.map(resolveDeserializer(clazzO, _, checkFunction = false, manifest)).get
            }
          }.orElse {
            // no default in configuration
            // maybe we have the annotation?
            csO.flatMap(annotation[deserializer](_).map(_.clazz).map(c => classToClassSymbol(c))
              .map((s : Symbol) => resolveDeserializer(clazzO, s, checkFunction = false, manifest)))
          }.orElse {
            // no annotation, maybe the companion object of the class is a deserialization function factory or function?
            csO.orElse(if (foundO.isEmpty) Try(mirror.staticModule(manifestClassString)).toOption.filter(
              m => classOf[JacksonSerializable].isAssignableFrom(mirror.runtimeClass(m.moduleClass.asClass))) else None).flatMap(s => {
              // Companion failures are only logged at trace and lookup continues. Failures from
              // config and annotations propagate.
              Try(resolveDeserializer(clazzO, s, checkFunction = false, manifest)) match {
                case Success(f) => Option(f)
                case Failure(e) =>
                  log.trace("failed to resolve companion object for deserializer", e)
                  None
              }
            })
          }.orElse{
            // no companion object fun, maybe the class itself is an object? then that object is the result
            csO.flatMap(cs => {
              if (cs.isModuleClass) {
                // The object instance itself is returned for every read of this manifest.
                objectAs[JacksonSerializable](cs.module.asModule).map(ConstantJacksonDeserializationFunction)
              } else
                None
            })
          }.orElse{
            // just use the class
            csO.map(cs => defaultJacksonDeserializationFunction(cs))
          }.getOrElse(NullJacksonDeserializationFunction)
        } catch {
          // Rethrown as is, to avoid nesting one SchemaEvolutionException inside another.
          case e : SchemaEvolutionException =>
            throw e // no need to wrap this again
          case e : Exception =>
            throw new SchemaEvolutionException(s"finding deserializer for $manifest threw exception", e)
        }
      }
    }

    // A factory that throws fails at once, with no fallback to treating the symbol as a function.
    private def resolveDeserializer(clazzO: Option[Class[_]], s: Symbol, checkFunction: Boolean, manifest: Seq[String])(implicit mirror: Mirror): JacksonDeserializationFunction = {
      val factoryTry = Try {
         (
          s match {
            case cs: ClassSymbol =>
              classInstanceOrObjectAs[DeserializationFunctionFactory](cs.asClass)()
            case ms: ModuleSymbol =>
              objectAs[DeserializationFunctionFactory](ms.asModule)
          }).flatMap(dff => {
            dff.deserializationFunction(manifest, clazzO, system)
          })
      }

      // Only version-specific config may name a function directly. Default config, annotations and
      // companions must name a factory, or resolving fails with "not a deserializer factory or
      // function".
      val functionTry = if(!checkFunction) factoryTry else {
        factoryTry
          .map(
            _.orElse {
              s match {
                case cs: ClassSymbol =>
                  classInstanceOrObjectAs[JacksonDeserializationFunction](cs.asClass)(manifest, clazzO, system)
                case ms: ModuleSymbol =>
                  objectAs[JacksonDeserializationFunction](ms.asModule)
              }
            }
          )
      }

      functionTry match {
        case Success(Some(f)) => f
        case Success(None) => throw new SchemaEvolutionException(s"$s is not a deserializer factory or function")
        case Failure(e) => throw new SchemaEvolutionException(s"$s as deserializer resolving threw exception", e)
      }
    }

    private def defaultJacksonDeserializationFunction(cs: ClassSymbol)(implicit mirror: Mirror): JacksonDeserializationFunction = {
      val clazz = mirror.runtimeClass(cs)
      // The tag is built from the runtime class, so the default function deserialises to that
      // class even though it is typed as Any.
      implicit val tag = ClassTag[Any](clazz)
      new DefaultStaticJacksonDeserializationFunction[Any]()
    }
  }

  /**
   * Resolved functions are kept per manifest and dropped 10 days after their last access.
   */
  private val deserializationCache = CacheBuilder.newBuilder().expireAfterAccess(10, DAYS).build(deserializationLookup)
}
