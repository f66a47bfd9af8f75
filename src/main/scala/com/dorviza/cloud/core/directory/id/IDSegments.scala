package com.dorviza.cloud.core.directory.id

import java.nio.charset.StandardCharsets._

import org.bitcoinj.core.{Base58, VersionedChecksummedBytes}
import com.fasterxml.jackson.annotation.JsonValue

import scala.annotation.meta.getter

/**
  * ID segment class.
  * @constructor    Creates a segment with the given version and value bytes.
  * @param _version Segment version
  * @param _bytes   Segment value bytes
  */
class IDSegment protected(_version: Int, _bytes: Array[Byte]) extends VersionedChecksummedBytes(_version, _bytes) {

  // Base58 text of the version, value bytes and checksum. As the JSON value it is what
  // IDSegment.apply parses back, so it must round-trip.
  @(JsonValue @getter) @transient lazy val asString: String = super.toString()

  final override def toString: String = s"$asString: $humanString"

  @transient lazy val idType: Option[IDSegmentType] = IDSegmentType.values().find(_.version == version)
  def humanString: String = s"Unknown($version)"

  /**
   * Decodes the Base58 text rather than hexing the value bytes, so the hex also holds the version
   * and checksum bytes.
   */
  lazy val asHexString: String = org.apache.commons.codec.binary.Hex.encodeHexString(Base58.decode(this.asString))
}

/**
  * ID Segment with String value.
  * @param _version Segment version
  * @param _bytes   Segment value bytes
  */
class StringIDSegment protected[id](_version: Int, _bytes: Array[Byte]) extends IDSegment(_version, _bytes) {
  @transient lazy val value: String = new String(bytes, UTF_8)
  override def humanString: String = s"($version,$value)"
}

/**
  * ID segment with a big integer as value
  * @param _version Segment version
  * @param _bytes   Segment value bytes
  */
class BigIntIDSegment  protected[id](_version: Int, _bytes: Array[Byte]) extends IDSegment(_version, _bytes) {
  /**
   * Lazy, so an empty byte array fails with NumberFormatException only on first use, including
   * through toString.
   */
  @transient lazy val value = BigInt(bytes)
  override def humanString: String = s"($version,$value)"
}

/**
  * A segment of an ID that describes a single named element in its parent context,
  * i.e. a file name in a directory or a key for a contained value.
  * @param _bytes   Name bytes
  */
class NameSegment private[id](_bytes: Array[Byte]) extends StringIDSegment(IDSegmentType.NAMED.version, _bytes) {

  override def humanString: String = s"Name($value)"
}

/**
  * ID segment describing a unique node in a graph.
  * @param _bytes   INode bytes
  */
class INodeIndex private[id](_bytes: Array[Byte]) extends BigIntIDSegment(IDSegmentType.INODE.version(), _bytes) {

  override def humanString: String = s"INode($value)"
}

/**
  * ID segment that is simply a secret.
  * @param _bytes Secret bytes
  */
class Secret private[id](_bytes: Array[Byte]) extends IDSegment(IDSegmentType.SECRET.version, _bytes) {

  /**
   * Returns a copy so callers cannot mutate the stored bytes.
   */
  def asBytes: Array[Byte] = bytes.clone()
  override def humanString: String = "Secret"
}

/**
  * [[IDSegment]] factory
  */
object IDSegment extends Serializable {

  import com.fasterxml.jackson.annotation.JsonCreator

  /**
    * IDSegment factory
    * @param id   String representation of the ID
    * @return     The corresponding [[IDSegment]]
    */
  @JsonCreator
  def apply(id: String): IDSegment = {
    // Fails here on invalid Base58 or a checksum mismatch.
    val parsed = new ParsedIDSegment(id)

    parsed.idType match {
      case Some(IDSegmentType.NAMED)       => new NameSegment(parsed.data)
      case Some(IDSegmentType.CLUSTER)     => new ClusterID(parsed.data)
      case Some(IDSegmentType.INCARNATION) => new IncarnationID(parsed.data)
      case Some(IDSegmentType.REPOSITORY)  => new RepositoryID(parsed.data)
      case Some(IDSegmentType.INODE)       => new INodeIndex(parsed.data)
      case Some(IDSegmentType.SECRET)      => new Secret(parsed.data)
      // The specific types must be matched first. These guarded cases only catch the remaining
      // string or integer types.
      case Some(x) if x.isString           => new StringIDSegment(x.version(), parsed.data)
      case Some(x) if x.isBigInt           => new BigIntIDSegment(x.version(), parsed.data)
      // Versions with no known type still parse, and keep their version and raw bytes.
      case _                               => new IDSegment(parsed.getVersion, parsed.data)
    }
  }
}

/**
  * [[NameSegment]] factory
  */
object NameSegment extends Serializable {

  import com.fasterxml.jackson.annotation.JsonCreator

  @JsonCreator
  def parse(id: String): NameSegment = IDSegment(id).asInstanceOf[NameSegment]

  def apply(content: String): NameSegment = new NameSegment(content.getBytes(UTF_8))

  def unapply(in: NameSegment): Option[String] = Some(in.value)
}

/**
  * [[INodeIndex]] factory
  */
object INodeIndex extends Serializable {

  import com.fasterxml.jackson.annotation.JsonCreator

  @JsonCreator
  def parse(id: String): INodeIndex = IDSegment(id).asInstanceOf[INodeIndex]

  /**
   * Minimal two's-complement bytes, e.g. 255 gives 0x00 0xFF and 0 gives one 0x00 byte.
   * BigInt(bytes) reads them back signed.
   */
  def apply(content: BigInt): INodeIndex = new INodeIndex(content.toByteArray)

  def unapply(in: INodeIndex): Option[BigInt] = Some(in.value)

  val ROOT = INodeIndex(0)
}

/**
  * [[Secret]] factory
  */
object Secret extends Serializable {

  import com.fasterxml.jackson.annotation.JsonCreator

  @JsonCreator
  def parse(id: String): Secret = IDSegment(id).asInstanceOf[Secret]

  /**
   * Copied so later changes to the caller's array cannot alter the secret.
   */
  def apply(content: Array[Byte]): Secret = new Secret(content.clone())

  def unapply(in: Secret): Option[Array[Byte]] = Some(in.asBytes)
}

/**
  * Parsed [[IDSegment]]
  * @param in String representation of the id
  */
private[id] class ParsedIDSegment(in: String) extends VersionedChecksummedBytes(in) {

  def data: Array[Byte] = bytes

  @transient lazy val asString: String = super.toString()
  @transient lazy val idType: Option[IDSegmentType] = IDSegmentType.values.find(_.version == this.version)
  override def toString: String = asString
}
