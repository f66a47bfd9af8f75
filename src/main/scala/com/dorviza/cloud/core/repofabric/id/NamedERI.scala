package com.dorviza.cloud.core.repofabric.id

import com.dorviza.cloud.core.directory.id.RepositoryID
import com.fasterxml.jackson.annotation.JsonCreator

/**
 * A root made of a repository and one name segment.
 */
case class NamedERI(name: RepoNamed) extends RootERI {
  @transient override lazy val asString: String = ERI.schema + name.asString

  override def repository: RepositoryID = name.repository

  /**
   * Already canonical; there is no other form to reduce to.
   */
  override def cname = this
}
/*
Companion object provides a creator to be used by Jackson
 */
object NamedERI {
  @JsonCreator
  def parse(id: String): ERI = ERI(id)
}
