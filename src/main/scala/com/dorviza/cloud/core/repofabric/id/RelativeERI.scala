/*
 * Appends one unescaped name to a parent ERI; root, repository and path segments are all resolved
 * recursively through the parent chain.
 */
package com.dorviza.cloud.core.repofabric.id

import com.dorviza.cloud.core.directory.id.RepositoryID
import com.fasterxml.jackson.annotation.JsonCreator
import com.google.common.net.UrlEscapers

import scala.collection.immutable.Seq

case class RelativeERI(parent: ERI, name: String) extends ERI {

  @transient override lazy val asString: String = {
    val head = root.asString
    val escaper = UrlEscapers.urlPathSegmentEscaper()
    (head +: pathSegments.map(escaper.escape)).mkString("/")
  }

  override def repository: RepositoryID = root.repository

  override def root: RootERI = parent.root

  override def pathSegments: Seq[String] = parent.pathSegments :+ name

  override def cname: ERI = {
    val pc = parent.cname
    // Returns this same instance when the parent is already canonical, and copies only otherwise.
    if (pc eq parent) this else copy(parent = pc)
  }
}
/*
Companion object provides a creator to be used by Jackson
 */
object RelativeERI {
  @JsonCreator
  def parse(id: String): ERI = ERI(id)
}
