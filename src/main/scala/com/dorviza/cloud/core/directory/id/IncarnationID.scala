package com.dorviza.cloud.core.directory.id

import com.dorviza.cloud.core.directory.id.IDSegmentType._
import com.fasterxml.jackson.annotation.JsonCreator

class IncarnationID private[id](_bytes: Array[Byte]) extends DirectoryIDBase58(INCARNATION.version, _bytes)

/**
 * apply(String) casts the parsed ID, so strings of another ID type throw ClassCastException.
 */
object IncarnationID extends DirectoryIDCaseClass[IncarnationID](INCARNATION) with Serializable {
  /**
    * Factory to produce incarnation ID
    *
    * @param id source string
    * @return parsed ID
    */
  @JsonCreator
  def apply(id: String): IncarnationID = DirectoryID(id)
    .asInstanceOf[IncarnationID]
}
