package com.dorviza.cloud.core.directory.id

import scala.reflect.{ClassTag, classTag}

/**
 * The ClassTag lets apply check at runtime that the ID built for segment type t is really a T; a
 * mismatch throws ClassCastException.
 */
abstract class DirectoryIDCaseClass[T <: DirectoryIDBase58 : ClassTag] private[id](t: IDSegmentType) {
  /**
    * Factory to produce directory IDs
    *
    * @param dcs   countspace
    * @param index index inside the space
    * @return constructed ID
    */
  def apply(dcs: DirectoryCountspace, index: BigInt)
  : T = classTag[T].runtimeClass.cast(DirectoryIDBase58(t, dcs, index)).asInstanceOf[T]

  /**
    * Matcher to extract countspace & index from parse result; only IDs of this segment type match
    *
    * @param did parsed ID to match against
    * @return matched countspace & index
    */
  def unapply(did: DirectoryIDBase58)
  : Option[(DirectoryCountspace, BigInt)] = DirectoryIDBase58.unapply(did).collect({ case (`t`, dcs, index) => (dcs, index) })
}
