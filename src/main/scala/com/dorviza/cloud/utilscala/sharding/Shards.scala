/*
 * Wraps 16-byte murmur3-128 hashes as entries that are compared by XOR distance, and builds shard
 * sets of values keyed by their hash. ValueEntry hashes a value, by default through its CBOR
 * serialization or else through a caller-supplied byte function, and keeps the value beside the
 * hash. Shards holds these entries in an NMap and returns either the entry whose hash is nearest
 * by XOR or an exact match on the hash.
 */
package com.dorviza.cloud.utilscala.sharding

import akka.util.ByteString
import com.dorviza.cloud.utilscala.collections.NMap
import com.dorviza.cloud.utilscala.io.jackson.JacksonForScalaAkka
import com.google.common.hash.{ HashFunction, Hashing }
import org.apache.commons.codec.binary.Hex

/**
  *  Specific classes for distribution keys and shards.
  *
  *  They assume a size of 128
  */
class Entry protected (_value: Array[Byte]) extends Equals {
  /**
   * Signum 1 reads the bytes as an unsigned big-endian number, so the XOR distances below are
   * never negative.
   */
  lazy val int: BigInt = BigInt(1, _value)

  lazy val bytes: ByteString = ByteString(_value)

  lazy val hex: String = Hex.encodeHexString(_value)

  /**
   * The XOR distance is symmetric and is zero only for identical hashes, e.g. 0x0F to 0x0A gives
   * 0x05.
   */
  def to(other: Entry): BigInt = int ^ other.int

  override def hashCode: Int = bytes.hashCode

  override def toString = hex

  override def canEqual(other: Any): Boolean = other.isInstanceOf[Entry]

  override def equals(other: Any): Boolean = other match {
    // A plain Entry is never equal to a ValueEntry, because ValueEntry.canEqual rejects it.
    case e: Entry => e.canEqual(this) && bytes == e.bytes
    case _        => false
  }
}
object Entry {

  val int: Entry => BigInt = _.int

  val bytes: Entry => ByteString = _.bytes

  val hex: Entry => String = _.hex

  private[sharding] val HASH: HashFunction = Hashing.murmur3_128()

  /**
   * The 128 bits give 16 bytes, the only length the factories accept.
   */
  private[sharding] val BYTES = HASH.bits / 8

  def hash(in: Array[Byte]) = HASH.hashBytes(in).asBytes()

  def apply(hexString: String) = {
    val bytes = Hex.decodeHex(hexString)
    if (bytes.length != BYTES) throw new IllegalArgumentException("incorrect hexString length")
    new Entry(bytes)
  }

  def apply(bytes: Array[Byte]) = {
    if (bytes.length != BYTES) throw new IllegalArgumentException("incorrect bit length")
    // The array is cloned so that later writes to the caller's array cannot change this entry.
    new Entry(bytes.clone())
  }

  def apply(bytes: ByteString) = {
    if (bytes.length != BYTES) throw new IllegalArgumentException("incorrect bit length")
    new Entry(bytes.toArray) // toArray copies
  }
}

class ValueEntry[E] private (val value: E, _value: Array[Byte]) extends Entry(_value: Array[Byte]) with Equals {
  override def canEqual(other: Any): Boolean = other.isInstanceOf[ValueEntry[E]]

  override def equals(other: Any): Boolean = other match {
    // Equality compares only the wrapped values, not the hash bytes.
    case e: ValueEntry[E] => e.canEqual(this) && value == e.value
    case _                => false
  }

  override def toString = super.toString + ": " + value
}
object ValueEntry {

  def apply[E](e: E): ValueEntry[E] = new ValueEntry[E](e, Entry.hash(anyToBytesString(e).toArray))

  def apply[E](e: E, toBytes: E => ByteString): ValueEntry[E] = new ValueEntry[E](e, Entry.hash(toBytes(e).toArray))

  def anyToBytesString(in: Any): ByteString = ByteString(JacksonForScalaAkka.toCbor(in))

  def hash(in: Any): ByteString = ByteString(Entry.hash(anyToBytesString(in).toArray))

  def unapply[T](ve: ValueEntry[T]) = Some(ve.value)
}

class Shards[E](val map: NMap[ValueEntry[E]]) {

  /**
    *  Get the single closest ValueEntry (and thus value) in the set to the given Entry
    *
    *  It will throw an UnsupportedOperationException if set is empty.
    *  Entry won't be contained in set as it will have been hashed.
    */
  def closest(other: Entry): ValueEntry[E] = map.set.map(e => (e.to(other), e)).minBy(_._1)._2

  /**
   * The emptiness check comes first because minBy throws on an empty set.
   */
  def closestOpt(other: Entry): Option[ValueEntry[E]] = if (map.set.isEmpty) None else Some(closest(other))

  /**
   * Only an exact hash match is returned here, unlike closest.
   */
  def find(other: Entry): Option[ValueEntry[E]] = map(Entry.int).get(other.int)
  def find(bytes: Array[Byte]): Option[ValueEntry[E]] = find(Entry(bytes))
  def find(bytes: ByteString): Option[ValueEntry[E]] = find(Entry(bytes))
  def find(hexString: String): Option[ValueEntry[E]] = find(Entry(hexString))
}
object Shards {

  private val _empty = apply(Nil)

  /**
   * One shared empty instance serves every element type, since it holds no values of E.
   */
  def empty[E] = _empty.asInstanceOf[Shards[E]]

  def apply[E](it: Iterable[E]) = new Shards[E](NMap(it.map(ValueEntry.apply[E])))

  def apply[E](it: Iterable[E], toBytes: E => ByteString) = new Shards[E](NMap(it.map(x => ValueEntry[E](x, toBytes))))
}
