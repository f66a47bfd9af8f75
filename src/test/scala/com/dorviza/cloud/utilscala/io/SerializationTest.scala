/*
 * Tests the Jackson-based Akka serializer and its helpers. It covers schema evolution through
 * versioned manifests, custom read and write functions named by annotations, companions or config,
 * and wrappers for values that are not JacksonSerializable. It also covers the header byte of
 * JacksonSerialization, gzip, HTTP marshalling by content type, zip streaming, fixed-target pool
 * settings, filesystem helpers and log codes. The classes at the top are fixtures: Record migrates
 * from versions 1 and 2 to 3, Counted and Configured are read by non-default functions, and Shout
 * is written in upper case. The second actor system, evolving, carries the config that registers
 * ConfiguredV0, so the evolution checks use its serializer.
 */
package com.dorviza.cloud.utilscala.io

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, InputStream}
import java.nio.file.Files
import java.util.zip.ZipInputStream

import akka.actor.{ActorRef, ActorSystem, ExtendedActorSystem, Props}
import akka.http.scaladsl.Http
import akka.http.scaladsl.model._
import akka.http.scaladsl.model.headers.{Accept, Host}
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.settings.ConnectionPoolSettings
import akka.serialization.SerializationExtension
import akka.stream.scaladsl.{Sink, Source, StreamConverters}
import akka.util.ByteString
import com.dorviza.cloud.utilscala.TestSupport._
import com.dorviza.cloud.utilscala.io.jackson.JacksonSerializationFormats.{CBOR, JSON}
import com.dorviza.cloud.utilscala.io.jackson._
import com.dorviza.cloud.utilscala.io.jackson.annotations.{deserializer, serializer, version}
import com.dorviza.cloud.utilscala.io.sprayjson.EnumJsonConverter
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test
import org.slf4j.LoggerFactory
import org.slf4j.event.Level
import spray.json._

import scala.collection.immutable.Seq
import scala.concurrent.Future

/** Version 3 of a record; versions 1 ("title") and 2 ("label") are migrated by RecordMigration. */
@version("3")
@deserializer(classOf[RecordMigration])
case class Record(name: String, count: Int) extends JacksonSerializable

/**
 * Deserialization chain for Record. Each step renames one field of the tree and returns Right with
 * a new manifest of class name and next version, and the test expects that manifest to be resolved
 * again. Version 1 therefore runs 1 to 2 to 3, and version 3 or any other value falls through to
 * the default reader.
 */
class RecordMigration extends DeserializationFunctionFactory {
  /**
   * Mutates the node in place: remove takes the old value out, and set stores it under the new
   * name.
   */
  private def renamed(from: String, to: String, next: String): JacksonDeserializationFunction = (_, node) => {
    val obj = node.asInstanceOf[ObjectNode]
    obj.set[JsonNode](to, obj.remove(from))
    Right((Seq(classOf[Record].getName, next), obj))
  }
  override def deserializationFunction(manifest: Seq[String], clazzO: Option[Class[_]], system: ExtendedActorSystem): Option[JacksonDeserializationFunction] =
    // Requires the manifest to hold at least a class name and a version, because element 1 is read
    // directly.
    manifest(1) match {
      case "1" => Some(renamed("title", "label", "2"))
      case "2" => Some(renamed("label", "name", "3"))
      case _ => Some(DefaultStaticJacksonDeserializationFunction[Record]())
    }
}

/** Read by its companion, which counts in from old data that lacked it. */
case class Counted(count: Int) extends JacksonSerializable
/**
 * The companion object is the factory and returns the same kind of function for every manifest.
 * That function builds Counted directly and returns Left, a finished value, so no further
 * migration runs. A missing count reads as -1.
 */
object Counted extends DeserializationFunctionFactory {
  override def deserializationFunction(manifest: Seq[String], clazzO: Option[Class[_]], system: ExtendedActorSystem) =
    Some(new JacksonDeserializationFunction {
      override def apply(ctx: com.fasterxml.jackson.databind.DeserializationContext, node: JsonNode) =
        Left(new com.fasterxml.jackson.databind.node.POJONode(Counted(node.path("count").asInt(-1))))
    })
}

/** Migrated through config. */
case class Configured(value: String) extends JacksonSerializable
/**
 * Registered as version 0 of Configured in the evolving system's config. It turns the old v field
 * into a value prefixed with old:.
 */
object ConfiguredV0 extends JacksonDeserializationFunction {
  override def apply(ctx: com.fasterxml.jackson.databind.DeserializationContext, node: JsonNode) =
    Left(new com.fasterxml.jackson.databind.node.POJONode(Configured("old:" + node.path("v").asText())))
}

/** Written in upper case by the function that its annotation names. */
@serializer(classOf[UpperCase])
case class Shout(text: String) extends JacksonSerializable
/**
 * Returns a function for whatever class it is given, with a manifest of class name and version.
 * The output is a map holding text in upper case, and the cast to Shout ties the factory to Shout.
 * The default reader then reads HEY back, so Shout("hey") round-trips to Shout("HEY").
 */
class UpperCase extends SerializationFunctionFactory {
  override def serializationFunction[IN <: JacksonSerializable](clazz: Class[IN], ser: com.fasterxml.jackson.databind.JsonSerializer[IN], version: String, system: ExtendedActorSystem) =
    Some(new JacksonSerializationFunction[IN] {
      override def manifest = Seq(clazz.getName, version)
      override def apply(v: IN, gen: com.fasterxml.jackson.core.JsonGenerator, p: com.fasterxml.jackson.databind.SerializerProvider) =
        gen.writeObject(Map("text" -> v.asInstanceOf[Shout].text.toUpperCase))
    })
}

/**
 * The round trip must return this very instance, not a copy.
 */
case object Singleton extends JacksonSerializable

/**
 * Holds an ActorRef, so its round trip needs the ref resolved through the actor system.
 */
case class WithRef(ref: ActorRef) extends JacksonSerializable

/**
 * Pet does not extend JacksonSerializable, so through the Akka serializer it travels inside
 * JcksWrap.
 */
case class Pet(name: String, legs: Int)
case class Blob(data: ByteString)

class SerializationTest {
  import system.dispatcher

  /**
   * An empty anonymous instance gives the trait's default compression settings.
   */
  private val gzip = new GzipCompression {}

  /**
   * Lazily started system whose config maps version 0 of Configured to ConfiguredV0; everything
   * else falls back to the default config.
   */
  private lazy val evolving = ActorSystem("evolving", ConfigFactory.parseString(
    """esko.akka.jackson.classes {
      |  "com.dorviza.cloud.utilscala.io.Configured".deserializer.versions { "0" = "com.dorviza.cloud.utilscala.io.ConfiguredV0" }
      |}""".stripMargin).withFallback(ConfigFactory.load()))

  /**
   * Looks up the serializer bound to Record in the given system and casts it to JacksonSerializer;
   * the tests use it for all the other types too.
   */
  private def serializer(sys: ActorSystem) = SerializationExtension(sys).serializerFor(classOf[Record]).asInstanceOf[JacksonSerializer]

  /**
   * Produces bytes as an older writer would have. It parses json to a tree, wraps it with the
   * given manifest and serializes the result as CBOR. This lets the tests feed in old versions and
   * unknown types that current classes never write.
   */
  private def old(manifest: Seq[String], json: String): Array[Byte] =
    JacksonSerialization.serialize(CBOR, SchemaEvolution.makeManifestEncapsulation(manifest, JacksonSerialization.treeMapper.convert[JsonNode](JacksonForScalaAkka.fromJson[JsonNode](json))))

  @Test def akkaSerializerWithSchemaEvolution(): Unit = {
    val ser = serializer(evolving)
    // The Akka manifest is empty because class and version travel inside the bytes, which is why
    // every fromBinary call here passes an empty manifest.
    assertEquals("", ser.manifest(Record("a", 1)))
    assertEquals(Record("a", 1), ser.fromBinary(ser.toBinary(Record("a", 1)), ""))
    // Version 1 goes through both renames, title to label and then label to name; count is
    // untouched.
    assertEquals(Record("t", 2), ser.fromBinary(old(Seq(classOf[Record].getName, "1"), """{"title":"t","count":2}"""), ""))
    assertEquals(Record("l", 3), ser.fromBinary(old(Seq(classOf[Record].getName, "2"), """{"label":"l","count":3}"""), ""))
    // Counted's companion reads {}, where count is missing, and returns -1.
    assertEquals(Counted(-1), ser.fromBinary(old(Seq(classOf[Counted].getName, ""), """{}"""), ""))
    assertEquals(Configured("old:x"), ser.fromBinary(old(Seq(classOf[Configured].getName, "0"), """{"v":"x"}"""), ""))
    // The current manifest for Record is its class name plus version 3 from the @version
    // annotation.
    assertEquals(Some(Seq(classOf[Record].getName, "3")), SchemaEvolution(evolving.asInstanceOf[ExtendedActorSystem]).serializationFunction(classOf[Record]).map(_.manifest))

    assertEquals(Shout("HEY"), ser.fromBinary(ser.toBinary(Shout("hey")), ""))
    assertSame(Singleton, ser.fromBinary(ser.toBinary(Singleton), ""))
    // Wrapping a singleton in JcksWrap must keep its identity as well.
    assertSame(Singleton, ser.fromBinary(ser.toBinary(JcksWrap(Singleton)), "").asInstanceOf[JcksWrap].wrapped)
    assertEquals(JcksWrap(Pet("p", 4)), ser.fromBinary(ser.toBinary(JcksWrap(Pet("p", 4))), ""))
    assertEquals(JcksWrap(Map("a" -> 1, "b" -> 2)), ser.fromBinary(ser.toBinary(JcksWrap(Map("a" -> 1, "b" -> 2))), ""))
    val tuple = JcksTuple(Seq(Record("r", 1), Counted(2)))
    assertEquals(tuple, ser.fromBinary(ser.toBinary(tuple), ""))
    // A manifest naming an unknown class does not throw. The result is a NodeWrap, here holding a
    // NullNode.
    val node = ser.fromBinary(old(Seq("no.such.Type", "1"), """{"a":1}"""), "")
    assertEquals(NodeWrap(com.fasterxml.jackson.databind.node.NullNode.getInstance()), node)

    // A ReversalFunction maps manifest in to manifest out and returns a node. The wrapper turns it
    // into a deserialization function that yields Right with out and that node, so the chain
    // continues as version 2 of Record. Passing null as the context works only because this apply
    // ignores it.
    val reversal = new ReversalFunction {
      def in = Seq("old"); def out = Seq(classOf[Record].getName, "2")
      def apply(c: com.fasterxml.jackson.databind.DeserializationContext, n: JsonNode) = n.get("wrapped")
    }
    val wrappedNode = JacksonForScalaAkka.fromJson[JsonNode]("""{"wrapped":{"label":"x"}}""")
    assertEquals(Right((reversal.out, wrappedNode.get("wrapped"))), ReversalFunctionWrapper(reversal)(null, wrappedNode))

    // Props.empty gives a live ref. Serializing WithRef through SerializationExtension and reading
    // it back by serializer id must yield an equal ref.
    val ref = evolving.actorOf(Props.empty)
    val viaAkka = SerializationExtension(evolving)
    assertEquals(WithRef(ref), viaAkka.deserialize(viaAkka.serialize(WithRef(ref)).get, ser.identifier, "").get)
  }

  @Test def jacksonSerializationWithHeaderByteAndGzip(): Unit = {
    // 50 pets make a payload much larger than the single Pet.
    val pets = (1 to 50).map(i => Pet("pet", i)).toList
    for (format <- Seq(JSON, CBOR)) {
      val bytes = JacksonSerialization.serialize(format, Pet("a", 4))
      // A small payload gets a fixed header byte per format. The 50-element list must have the low
      // bit of that byte set, and deserializeStream must still read it as a 50-element array.
      assertEquals(if (format == CBOR) 2 else 0, bytes(0).toInt)
      assertEquals(Pet("a", 4), JacksonSerialization.deserialize[Pet](bytes))
      val big = JacksonSerialization.serialize(format, pets)
      assertEquals(1, big(0) & 1)
      val parser = JacksonSerialization.deserializeStream(new ByteArrayInputStream(big))
      assertEquals(50, parser.readValueAsTree[JsonNode]().size())
    }
    // out writes the bare format with no header byte. Fields come out in alphabetical order, legs
    // before name, not in declaration order.
    assertEquals("""{"legs":4,"name":"a"}""", new String(JacksonSerialization.out(JSON, Pet("a", 4)), "UTF-8"))
    assertEquals(Pet("b", 2), JacksonSerialization.in[Pet](JSON, """{"name":"b","legs":2}""".getBytes))
    val tree = JacksonSerialization.treeMapper.toTree(Pet("c", 3))
    assertEquals(Pet("c", 3), JacksonSerialization.treeMapper.fromTree[Pet](tree))
  }

  @Test def gzipRoundTripAndConditionalCompression(): Unit = {
    // 21 characters repeated 100 times give 2100 highly repetitive bytes.
    val text = ("all work and no play " * 100).getBytes("UTF-8")
    assertArrayEquals(text, gzip.decompress(gzip.compress(text)))

    // The flag tells the caller whether the returned bytes must be decompressed.
    val (compressed, packed) = gzip.conditionalCompress(text)
    assertTrue(compressed)
    assertArrayEquals(text, gzip.decompress(packed))
    // below the size limit nothing is compressed, and the same array comes back
    val small = "tiny".getBytes("UTF-8")
    assertSame(small, gzip.conditionalCompress(small)._2)
    // random bytes do not pay
    val noise = new Array[Byte](1000)
    // Seed 1 makes the noise the same on every run; gzip cannot shrink it, so the flag must be
    // false.
    new java.util.Random(1).nextBytes(noise)
    assertFalse(gzip.conditionalCompress(noise)._1)
  }

  @Test def httpMarshallingByAcceptAndContentType(): Unit = {
    import JacksonForScalaAkka.{anyMarshaller => _, anyJsonMarshaller => _, anyCborMarshaller => _, _}
    val route = path("pet") {
      post {
        implicit val in = jacksonUnmarshaller[Pet]
        implicit val out = jacksonMarshaller[Pet]
        // Reads a Pet in the format named by the request's content type, adds one leg and replies.
        // The reply's format follows the Accept header, as the CBOR case shows.
        entity(as[Pet]) { pet =>
          complete(pet.copy(legs = pet.legs + 1))
        }
      }
    }
    val port = serve(route)
    val uri = Uri(s"http://127.0.0.1:$port/pet")
    val asJson = call(HttpRequest(HttpMethods.POST, uri, entity = HttpEntity(ContentTypes.`application/json`, toJson(Pet("j", 1)))))
    assertEquals(Pet("j", 2), fromJson[Pet](body(asJson)))
    // With Accept and content type both set to CBOR, the reply is CBOR too and is read back from
    // the strict entity's bytes.
    val asCbor = call(HttpRequest(HttpMethods.POST, uri, List(Accept(cborMediaType)), HttpEntity(cborContentType, toCbor(Pet("c", 3)))))
    assertEquals(cborContentType, asCbor.entity.contentType)
    assertEquals(Pet("c", 4), fromCbor[Pet](await(asCbor.entity.toStrict(scala.concurrent.duration.Duration(5, "s"))).data.toArray))

    // ByteString fields are written as base64 text and read back from it.
    assertEquals("""{"data":"aGk="}""", toJson(Blob(ByteString("hi"))))
    assertEquals(Blob(ByteString("hi")), fromJson[Blob]("""{"data":"aGk="}"""))
    val js = JsObject("n" -> JsNumber(1.50), "l" -> JsArray(JsTrue, JsNull))
    assertEquals(js, fromJson[JsValue](toJson(js)))
    // A decimal wider than a double round-trips into spray's JsNumber without losing digits.
    assertEquals(JsNumber(BigDecimal("12345678901234567890.123456789")), fromJson[JsValue]("12345678901234567890.123456789"))
    // jacksonFormat bridges to spray-json: write yields a JsObject with sorted keys, and read
    // takes an already parsed JsValue.
    assertEquals(JsObject("legs" -> JsNumber(4), "name" -> JsString("f")), jacksonFormat[Pet]().write(Pet("f", 4)))
    assertEquals(Pet("g", 1), jacksonFormat[Pet]().read("""{"name":"g","legs":1}""".parseJson))
    assertNotSame(sharedObjectMapper, newObjectMapper)
    assertNotNull(builder().build())
  }

  @Test def logCodes(): Unit = {
    import LogCode.LogCodeMaker
    val log = LoggerFactory.getLogger("logcode-test")
    var code: MsgLogCode = null
    var failure: ExceptionLogCode = null
    // stderrOf returns what was printed while the block ran. The two vars carry the codes out of
    // the block.
    val printed = stderrOf {
      code = log.logcode(Level.WARN, "something {}", "odd")
      failure = log.logcode(Level.ERROR, new IllegalStateException("broken"), "while testing")
    }
    assertTrue(printed, printed.contains("something odd"))
    assertTrue(printed, printed.contains("while testing"))
    // Each logcode call gets its own code. The exception variant also keeps the exception's
    // message and class.
    assertNotEquals(code.code, failure.code)
    assertEquals(("broken", classOf[IllegalStateException]), (failure.msg, failure.exception))
    val ser = serializer(system)
    // A MsgLogCode must round-trip through the shared system's Jackson serializer.
    assertEquals(code, ser.fromBinary(ser.toBinary(code), ""))
  }

  @Test def zipStreaming(): Unit = {
    def entries(n: Int) = (1 to n).map(i => s"dir/f$i.txt" -> s"content $i")
    // Reads entries until getNextEntry returns null, mapping each entry name to its text.
    def unzip(in: InputStream): Map[String, String] = {
      val zip = new ZipInputStream(in)
      Iterator.continually(zip.getNextEntry).takeWhile(_ != null).map(e => e.getName -> new String(org.apache.commons.io.IOUtils.toByteArray(zip), "UTF-8")).toMap
    }
    // Turns a name and text pair into a future of entry name and stream, the per-entry shape that
    // each zip helper takes.
    val stream = (kv: (String, String)) => Future.successful(kv._1 -> (new ByteArrayInputStream(kv._2.getBytes): InputStream))
    val zs = ZipStreaming()

    // pipedZip writes every entry into the output it is given and returns that output with a
    // count. The count must equal the total length of the contents, not the size of the zip.
    val (out, count) = await(zs.pipedZip[(String, String), ByteArrayOutputStream](() => entries(3).iterator, stream, () => new ByteArrayOutputStream()))
    assertEquals(entries(3).toMap, unzip(new ByteArrayInputStream(out.toByteArray)))
    assertEquals(entries(3).map(_._2.length).sum.toLong, count)

    // The zip arrives as a Source of chunks, folded here into one ByteString. The written future
    // must complete with a positive count.
    val (written, source) = zs.pipedLiveZip[(String, String)](() => entries(2).iterator, stream)
    val bytes = await(source.runWith(Sink.fold(ByteString.empty)(_ ++ _)))
    assertEquals(entries(2).toMap, unzip(new ByteArrayInputStream(bytes.toArray)))
    assertTrue(await(written) > 0)

    // The Java variant hands back an InputStream that the zip can be read from directly.
    val (_, javaIn) = zs.pipedLiveZipJava[(String, String)](() => entries(1).iterator, stream)
    assertEquals(entries(1).toMap, unzip(javaIn))

    val target = new ByteArrayOutputStream()
    // zipFlow writes each streamed entry into the target from the factory; mapAsync(1) opens the
    // entries one at a time.
    await(Source(entries(2).toList).mapAsync(1)(stream).via(zs.zipFlow(() => target)).runWith(Sink.ignore))
    assertEquals(entries(2).toMap, unzip(new ByteArrayInputStream(target.toByteArray)))
  }

  @Test def fixedTargetTransportKeepsTheHostHeader(): Unit = {
    val port = serve(extractHost(host => path("x")(complete(host))))
    val settings = FixTargetSettings(ConnectionPoolSettings(system))("127.0.0.1", port)
    val resp = await(Http().singleRequest(HttpRequest(uri = "http://service.example:8080/x"), settings = settings))
    assertEquals("service.example", body(resp))

    // makeAbsolute builds the absolute URI from the Host header's name and port. A request without
    // a Host header must fail.
    val abs = FixTargetHelper.makeAbsolute(HttpRequest(uri = "/y", headers = List(Host("svc", 81))))
    assertEquals(Uri("http://svc:81/y"), abs.uri)
    assertTrue(scala.util.Try(FixTargetHelper.makeAbsolute(HttpRequest(uri = "/y"))).isFailure)
  }

  @Test def fileSystemAndEnumHelpers(): Unit = {
    val root = Files.createTempDirectory("fsutil")
    // Creates a/b below the temp root and writes a .gitignore containing * into it.
    val dir = FSUtil.gitIgnoredDirectory(root.resolve("a/b"))
    assertEquals("*", new String(Files.readAllBytes(dir.resolve(".gitignore"))))
    Files.write(dir.resolve("f"), Array[Byte](1))
    // recursiveDelete must remove the root together with its nested directories and files.
    FSUtil.recursiveDelete(root)
    assertFalse(Files.exists(root))

    // Enum values map to their names as JSON strings in both directions.
    val format = new EnumJsonConverter[Level]
    assertEquals(JsString("WARN"), format.write(Level.WARN))
    assertEquals(Level.WARN, format.read(JsString("WARN")))
    assertNotNull(com.dorviza.cloud.core.utiljava.hackson.ObjectMapperBuilder.builder().build())
  }
}
