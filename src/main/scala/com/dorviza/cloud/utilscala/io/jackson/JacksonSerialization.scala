/*
 * Converts objects to and from JSON or CBOR bytes with a Jackson ObjectMapper, adding a header
 * byte that records the format and whether the payload was compressed. serialize writes the
 * payload with out, may compress it through the mixed-in Compression, and puts the header in
 * front. deserialize and deserializeStream split the header off, decompress when its compress bit
 * is set, and parse in the format its CBOR bit names. The tree helpers, parsers and generators all
 * share one objectMapper, which the companion object replaces with a shared instance.
 */
package com.dorviza.cloud.utilscala.io.jackson

import java.io.{ ByteArrayOutputStream, InputStream }

import com.dorviza.cloud.utilscala.io.{ Compression, GzipCompression }
import com.fasterxml.jackson.core.{ JsonParser, TreeNode }
import com.fasterxml.jackson.databind.{ JavaType, JsonNode, ObjectMapper }
import org.slf4j.LoggerFactory

import scala.reflect.{ ClassTag, classTag }

object JacksonSerializationFormats {
  val JSON: Format = Format.json
  val CBOR: Format = Format.cbor
}

trait TreeObjectMapper {
  protected val objectMapper: ObjectMapper

  def toTree(pojo: Any): JsonNode = objectMapper.valueToTree[JsonNode](pojo)

  def fromTree[T: ClassTag](in: TreeNode): T = objectMapper.treeToValue(in, classTag[T].runtimeClass.asInstanceOf[Class[T]])

  def convert[T: ClassTag](in: Any): T = objectMapper.convertValue(in, classTag[T].runtimeClass.asInstanceOf[Class[T]])
}

trait JacksonSerialization extends TreeObjectMapper {
  self: Compression =>
  private val log = LoggerFactory.getLogger(classOf[JacksonSerialization])
  /**
   * Lazy, so the mapper is built only on first use and an overriding lazy val, like the
   * companion's, is the one used.
   */
  override lazy protected[jackson] val objectMapper = JacksonForScalaAkka.newObjectMapper

  // ----- text based out ----
  def out(format: Format, pojo: Any): Array[Byte] = {
    val bar: ByteArrayOutputStream = new ByteArrayOutputStream()
    val gen = format.factory.createGenerator(bar)
    gen.setCodec(objectMapper)
    objectMapper.writeValue(gen, pojo)
    // Closing the generator flushes its buffered output into bar; calling toByteArray before this
    // could miss bytes.
    gen.close()
    bar.toByteArray
  }

  // ----- text based in ----
  def in[T: ClassTag](format: Format, in: Array[Byte]): T = {
    val reader: JsonParser = format.factory.createParser(in)
    reader.setCodec(objectMapper)
    // The ClassTag supplies only the erased runtime class, so type arguments of T are not seen;
    // the JavaType overload below covers generic targets.
    val out = objectMapper.readValue(reader, classTag[T].runtimeClass.asInstanceOf[Class[T]])
    reader.close()
    out
  }

  /** Deserialize with support for generic types, use one of the methods in com.fasterxml.jackson.databind.type.TypeFactory */
  def in[T](format: Format, in: Array[Byte], t: JavaType): T = {
    val reader: JsonParser = format.factory.createParser(in)
    reader.setCodec(objectMapper)
    val out = objectMapper.readValue[T](reader, t)
    reader.close()
    out
  }

  /**
   * Returns an open parser that the caller reads and closes; nothing is consumed from the stream
   * here.
   */
  def inStream(format: Format, in: InputStream): JsonParser = {
    val reader: JsonParser = format.factory.createParser(in)
    reader.setCodec(objectMapper)
    reader
  }

  private val zero: Byte = 0
  /**
   * A header byte with this high bit set means another header byte follows.
   */
  private val extensionMask: Byte = Byte.MinValue // 10000000
  private val compressMask: Byte = 1 // 00000001
  private val cborMask: Byte = 2 // 00000010

  /**
   * Uses jackson to serialize, and optionally compress, the given pojo to bytes.
   *
   * @param format CBOR or JSON
   * @param in the entry to serialize
   * @param compress true to consider if compression should be done
   * @return the serialized bytes
   */
  def serialize(format: Format, in: Any, compress: Boolean = true): Array[Byte] = {
    val bytes = out(format, in)
    // conditionalCompress returns whether it compressed along with the bytes, so the header
    // records what was actually done.
    val (z, bs) = if (compress) {
      conditionalCompress(bytes)
    } else {
      (false, bytes)
    }
    // Example: compressed CBOR gives 2 | 1 = 3, and uncompressed JSON gives 0. The high bit is
    // never set here, so the header is one byte.
    val prefixByte: Byte = ((if (format == JacksonSerializationFormats.CBOR) {
      cborMask
    } else {
      zero
    }) | (if (z) {
      compressMask
    } else {
      zero
    })).toByte

    log trace ("serialize header {}", prefixByte)
    prefixByte +: bs
  }

  def deserialize[T: ClassTag](in: Array[Byte]): T = {
    val (header, compressedData) = splitOfHeader(in)
    log.trace("deserialize header {}", header(0))
    // Only the first header byte's flags are checked; any extension bytes are dropped.
    val data = if ((compressMask & header(0)) == compressMask) {
      decompress(compressedData)
    } else {
      compressedData
    }
    if ((cborMask & header(0)) == cborMask) {
      this.in[T](JacksonSerializationFormats.CBOR, data)
    } else {
      this.in[T](JacksonSerializationFormats.JSON, data)
    }
  }

  private[io] def splitOfHeader(in: Array[Byte]): (Array[Byte], Array[Byte]) = {
    // Header length is the number of leading bytes with the high bit set, plus one. For 0x80,
    // 0x03, data it is 2; for an empty input the header comes out empty.
    val headerLength = in.takeWhile((b: Byte) => {
      (b & extensionMask) == extensionMask
    }).length + 1
    val header = in.take(headerLength)
    val trim = java.util.Arrays.copyOfRange(in, headerLength, in.length)
    (header, trim)
  }

  /**
   * @see [[JacksonSerialization.deserialize()]]
   * @param in serialized data, optional compressed, with headerbyte.
   * @return stream-based JsonParser
   */
  def deserializeStream(in: InputStream): JsonParser = {
    val (header, stream) = splitOfHeader(in)
    log trace ("deserialize header {}", header(0))
    val data = if ((compressMask & header(0)) == compressMask) {
      decompress(stream)
    } else {
      stream
    }
    if ((cborMask & header(0)) == cborMask) {
      inStream(JacksonSerializationFormats.CBOR, data)
    } else {
      inStream(JacksonSerializationFormats.JSON, data)
    }
  }

  /**
   * @see [[JacksonSerialization.splitOfHeader()]]
   * @param in serialized data, optional compressed, with headerbyte.
   * @return pair of read header and stream where the header is no longer available.
   */
  private[io] def splitOfHeader(in: InputStream): (Array[Byte], InputStream) = {
    import scala.collection.mutable
    val headerBuffer = mutable.Buffer.empty[Byte]
    var read = 0
    do {
      // Reads one byte at a time so nothing past the header is taken from the stream. At end of
      // stream, -1 is stored as a byte and the loop stops.
      read = in.read()
      headerBuffer += (read toByte)
    } while (read != -1 && (headerBuffer.last & extensionMask) == extensionMask) // stop at end of stream

    (headerBuffer.toArray, in)
  }

  /**
   * Exposes only the tree conversions, backed by this instance's mapper.
   */
  lazy val treeMapper = new TreeObjectMapper {
    override protected[jackson] val objectMapper: ObjectMapper = JacksonSerialization.this.objectMapper
  }
}

/**
 * Default instance with gzip compression, using the shared mapper instead of building a new one.
 */
object JacksonSerialization extends JacksonSerialization with GzipCompression {

  override lazy protected[jackson] val objectMapper = JacksonForScalaAkka.sharedObjectMapper

}
