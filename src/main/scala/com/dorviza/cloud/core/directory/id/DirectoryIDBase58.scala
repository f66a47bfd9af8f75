/*
 * Packs a countspace name and a BigInt index into one byte array, picks the concrete ID class from
 * the segment type, and unpacks both parts lazily on read. The companion is also the ordering:
 * countspace name first, then version, then index.
 */
package com.dorviza.cloud.core.directory.id

import java.nio.charset.StandardCharsets

import com.dorviza.cloud.core.directory.id.IDSegmentType.{CLUSTER, INCARNATION, REPOSITORY}
import org.bitcoinj.core.VersionedChecksummedBytes

object DirectoryIDBase58 extends Ordering[DirectoryIDBase58] {
  // Layout: one length byte, the UTF-8 countspace name, then the index bytes
  def apply(t: IDSegmentType, dcs: DirectoryCountspace, index: BigInt): DirectoryIDBase58 = {
    // For name "ab" and index 5 the data is 2, the two name bytes, then 5; the length byte lets
    // the reader split the name from the index.
    val data = (dcs.name.getBytes(StandardCharsets.UTF_8).length.toByte +:
      dcs.name.getBytes(StandardCharsets.UTF_8)) ++ index.toByteArray
    t match {
      case REPOSITORY => new RepositoryID(data)
      case INCARNATION => new IncarnationID(data)
      case CLUSTER => new ClusterID(data)
      case _ => throw new IllegalArgumentException("not a directory id "+t)
    }
  }

  def unapply(did: DirectoryIDBase58): Option[(IDSegmentType, DirectoryCountspace, BigInt)] = Some(did.idType.get, did.dcs, did.index)

  override def compare(x: DirectoryIDBase58, y: DirectoryIDBase58): Int = x.compareTo(y)

  /**
   * The cast holds because compare accepts any DirectoryIDBase58, so one instance serves every
   * subtype.
   */
  def derivedOrdering[ID <: DirectoryIDBase58]: Ordering[ID] = this.asInstanceOf[Ordering[ID]]
}

abstract class DirectoryIDBase58(_version: Int, _bytes: Array[Byte]) extends IDSegment(_version, _bytes) with DirectoryID {

  lazy val dcs: DirectoryCountspace = {
    val length = bytes(0)
    val data = bytes.drop(1).take(length)
    val name = new String(data, StandardCharsets.UTF_8)
    DirectoryCountspace(name)
  }

  lazy val index: BigInt = {
    val length = bytes(0)
    // All bytes after the name form the index, read as the two's-complement bytes that toByteArray
    // wrote.
    val data = bytes.drop(1).drop(length)
    BigInt(data)
  }

  override def humanString = s"${idType.get}($dcs,$index)"

  override def compareTo(other: VersionedChecksummedBytes): Int = other match {
    case base: DirectoryIDBase58 =>
      dcs.name.compareTo(base.dcs.name) match {
        case 0 => version.compareTo(base.version) match {
          case 0 => index.compareTo(base.index)
          case x => x
        }
        case x => x
      }
    // Other versioned bytes use the inherited comparison.
    case _ => super.compareTo(other)
  }
}
