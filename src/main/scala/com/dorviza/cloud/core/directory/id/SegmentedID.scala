package com.dorviza.cloud.core.directory.id

import com.fasterxml.jackson.annotation.JsonValue

import scala.annotation.meta.getter
import scala.collection.immutable.Seq

/**
  * Base trait for segmented IDs
  */
trait SegmentedID {
  /**
    * @return list of segments for this id
    */
  def segments: Seq[IDSegment]

  /**
    * Concatenate all segments to one string
    */
  @(JsonValue @getter)
  /**
   * Computed once on first access, so segments must not change after that.
   */
  final lazy val asString: String = {
    segments.map(_.asString).mkString("-")
  }

  /**
    * @return Human readable string
    */
  override final def toString(): String = s"$asString: ${segments.map(_.humanString).mkString(" - ")}"
}

object SegmentedID {
  /**
    * Helper method to split given string into ID segments
    *
    * @param id string to convert to segments
    */
  def segmentize(id: String): Seq[IDSegment] = {
    // split drops trailing empty strings: "a-" gives one segment, while "a--b" passes an empty
    // string to IDSegment.
    id.split("-").map(IDSegment(_)).to[Seq]
  }
}

trait PrefixSpaced extends SegmentedID {

  def prefix: Seq[IDSegment]

  def index: IDSegment

  /**
   * The index segment always comes last.
   */
  override final def segments: Seq[IDSegment] = prefix :+ index

}
