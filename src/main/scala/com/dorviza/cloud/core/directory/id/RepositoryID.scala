package com.dorviza.cloud.core.directory.id

import com.dorviza.cloud.core.directory.id.IDSegmentType._
import com.fasterxml.jackson.annotation.JsonCreator

class RepositoryID private[id](_bytes: Array[Byte]) extends DirectoryIDBase58(REPOSITORY.version, _bytes)

/**
 * Parsing another ID type's string here fails at the cast with ClassCastException.
 */
object RepositoryID extends DirectoryIDCaseClass[RepositoryID](REPOSITORY) with Serializable {
  /**
    * Factory to produce repository ID
    *
    * @param id source string
    * @return parsed ID
    */
  @JsonCreator
  def apply(id: String): RepositoryID = DirectoryID(id)
    .asInstanceOf[RepositoryID]
}
