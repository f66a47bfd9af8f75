package com.dorviza.cloud.core.directory.id

import com.fasterxml.jackson.annotation.{JsonCreator, JsonValue}

import scala.collection.immutable.Seq

/**
  * Base trait of all directory IDs
  */
trait DirectoryID {

  /**
    * @return directory countspace ID part belongs
    */
  def dcs: DirectoryCountspace

  /**
    * @return index of this ID in given countspace
    */
  def index: BigInt

  /**
    * @return string representation of this ID
    */
  @JsonValue
  def asString: String

  /**
    * @return human readable string representation
    */
  def humanString: String

}

object DirectoryID {

  /**
    * Parse given string into directory ID.
    *
    * @param id source string
    * @return parsed ID
    */
  @JsonCreator
  def apply(id: String): DirectoryID = {
    // Account IDs are recognised by their full prefix and parsed whole, so they never go through
    // segmentation.
    if (id startsWith CloudAccount.pfx_full) {
      CloudAccount.parse(id)
    } else {
      presolve(id) match {
        // Only a string that is exactly one directory ID segment is accepted; any further "-"
        // segments are rejected.
        case (id, Nil) => id
        case (id, x) => throw new IllegalArgumentException(s"string had an unknow tail $id : $x")
      }
    }
  }

  /**
    * Helper method to resolve the directory ID and return list of unprocessed segmented IDs
    */
  def presolve(id: String): (DirectoryIDBase58, Seq[IDSegment]) = {
    presolve(SegmentedID.segmentize(id))
  }

  /**
    * Helper method to resolve the directory ID and return list of unprocessed segmented IDs
    */
  def presolve(segments: Seq[IDSegment]): (DirectoryIDBase58, Seq[IDSegment]) = {
    // An empty list makes head throw NoSuchElementException rather than IllegalArgumentException;
    // segmentize("-") yields such a list.
    segments.head match {
      case x: DirectoryIDBase58 => (x, segments.tail)
      case x => throw new IllegalArgumentException(s"incoming firs segment is not a DirectoryID, but $x")
    }
  }

}
