package com.dorviza.cloud.core.repofabric.id

import com.dorviza.cloud.core.directory.id.RepositoryID
import com.fasterxml.jackson.annotation.JsonCreator

/**
  * Points to a repository root iNode
  */
case class RepoERI(repository: RepositoryID) extends RootERI {
  /**
   * Lazy and transient: built on first use and left out of serialization.
   */
  @transient override lazy val asString: String = ERI.schema + repository.asString

  /**
   * A repository root is already the canonical form.
   */
  override def cname = this
}

/*
Companion object provides a creator to be used by Jackson
 */
object RepoERI {
  @JsonCreator
  def parse(id: String): ERI = ERI(id)
}
