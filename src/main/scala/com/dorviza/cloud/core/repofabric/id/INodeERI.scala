package com.dorviza.cloud.core.repofabric.id

import com.dorviza.cloud.core.directory.id.{INodeIndex, RepositoryID}
import com.fasterxml.jackson.annotation.JsonCreator

case class INodeERI(inodeVersion: INodeVersion) extends RootERI {
  @transient override lazy val asString: String = ERI.schema + inodeVersion.asString

  override def repository: RepositoryID = inodeVersion.id.repository

  /**
   * The root inode at version Last names the same thing as the repository root, so the canonical
   * form is RepoERI.
   */
  override def cname: ERI = if (inodeVersion.version == Last && INodeIndex.ROOT == inodeVersion.id.index) {
    //this is not really an inode but a Repo ERI represented as an root inode
    RepoERI(inodeVersion.id.repository)
  } else this

}
/*
Companion object provides a creator to be used by Jackson
 */
object INodeERI {
  @JsonCreator
  def parse(id: String): ERI = ERI(id)
}
