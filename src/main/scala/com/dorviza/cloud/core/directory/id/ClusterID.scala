package com.dorviza.cloud.core.directory.id

import com.dorviza.cloud.core.directory.id.IDSegmentType._
import com.fasterxml.jackson.annotation.JsonCreator

/**
 * The CLUSTER version is passed with the bytes, so an instance always carries the cluster segment
 * type.
 */
class ClusterID private[id](_bytes: Array[Byte]) extends DirectoryIDBase58(CLUSTER.version, _bytes)

object ClusterID extends DirectoryIDCaseClass[ClusterID](CLUSTER) with Serializable {
  /**
    * Special Cluster Machine ID that MUST be treated as unknown.
    */
  val UNKNOWN = BigInt(-1)

  /**
    * Factory to produce cluster ID
    *
    * @param id source string
    * @return parsed ID
    */
  @JsonCreator
  def apply(id: String): ClusterID =
    // A valid ID of another type parses fine and then fails this cast with ClassCastException.
    DirectoryID(id).asInstanceOf[ClusterID]
}
