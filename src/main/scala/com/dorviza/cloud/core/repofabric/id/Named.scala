package com.dorviza.cloud.core.repofabric.id

import com.fasterxml.jackson.annotation.JsonCreator
import com.dorviza.cloud.core.directory.id.{DirectoryID, IDSegment, NameSegment, PrefixSpaced, RepositoryID, SegmentedID}

import scala.collection.immutable.Seq

/** ID pointing to a named object directly within a repository.
  *
  * <p>structure of @index ID @RepoNamed: </br>
  *                        <tt>my.Repository#Path>to>Item</tt>
  *
  * @param repository the repository holding the named object
  * @param index      the name of the object
  */
case class RepoNamed(repository: RepositoryID, index: NameSegment) extends PrefixSpaced {
  /**
   * The prefix is the single repository ID, so the name sits directly under the repository.
   */
  override def prefix: Seq[RepositoryID] = repository :: Nil
}

object RepoNamed {

  /** create a @RepoNamed from a string notation
    *
    * <p>expects a string in the form <tt>repository#Named>Item</tt>
    *
    * @param id a string form to instantiate a @RepoNamed
    * @return the parsed @RepoNamed
    */
  @JsonCreator
  def apply(id: String): RepoNamed = presolve(id) match {
    // The whole string must be consumed; any segment left after the name is rejected, unlike
    // presolve which hands leftovers back.
    case (id, Nil) ⇒ id
    case (id, x) ⇒ throw new IllegalArgumentException("string had an unknow tail " + id + " : " + x)
  }

  /** presolve a @RepoNamed from a string notation
    *
    * <p>expects a string in the form <tt>repository#Named>Item</tt>
    *
    * @param id a string form to instantiate a @RepoNamed
    * @return the RepoNamed and the remainder of the string
    */
  def presolve(id: String): (RepoNamed, Seq[IDSegment]) = presolve(SegmentedID.segmentize(id))

  /** presolve a @RepoNamed from a segmented notation
    *
    * <p>expects a string in the form <tt>repository#Named>Item</tt>
    *
    * @param segments the segments to use
    * @return the RepoNamed and remaining segments
    */
  def presolve(segments: Seq[IDSegment]): (RepoNamed, Seq[IDSegment]) = DirectoryID.presolve(segments) match {
    // DirectoryID.presolve may resolve other directory ID kinds; only a RepositoryID is accepted
    // as the prefix here.
    case (repo: RepositoryID, remainder) => presolve(repo, remainder)
    case (x, _) => throw new IllegalArgumentException("expected repository id got " + x)

  }

  /** presolve a @RepoNamed from a string notation
    *
    * @param segments the segments to resolve
    * @param repo     the already resolved repository
    * @return the RepoNamed and the remainder of the string
    */
  def presolve(repo: RepositoryID, segments: Seq[IDSegment]): (RepoNamed, Seq[IDSegment]) = {
    // On an empty segment list, head throws NoSuchElementException rather than the
    // IllegalArgumentException used for other malformed input, so callers catching only the latter
    // will miss it.
    val (head, tail) = (segments.head, segments.drop(1))
    head match {
      // Exactly one segment is taken as the name; the rest is returned so a caller can keep
      // parsing a longer ID.
      case named: NameSegment ⇒ (new RepoNamed(repo, named), tail)
      case _ ⇒ throw new IllegalArgumentException("next segment is not a NameSegment but " + head)
    }
  }

}

/** ID pointing to a named object relative to an @INodeID.
  *
  * <p>structure of @index ID @INodeNamed: </br>
  * <tt>...#id>Path>to>Item</tt>
  *
  * @param repository the inode the name is relative to
  * @param index      the name of the object
  */
case class INodeNamed(repository: INodeID, index: NameSegment) extends PrefixSpaced {
  /**
   * The prefix is the inode's full segment list, so the name is scoped under the whole inode path.
   */
  override def prefix: Seq[IDSegment] = repository.segments
}

object INodeNamed {

  /** create an @INodeNamed from a string notation
    *
    * <p>expects a string in the form <tt>...#id>Item</tt>
    * <ul>
    * <li><tt>...</tt> is the uninterpreted representation of an @INodeID</li>
    * <li><tt>#</tt> is indicates the start of a @NameSegment</li>
    * <li><tt>id</tt> is the used to identify an @INode</li>
    * <li><tt>></tt> is the separator between a @ID</li>
    * <li><tt>Item</tt> is a uninterpreted non-empty string not containing @IDSegment</li>
    * </ul>
    *
    * @param id a string form to instantiate an @INodeNamed
    * @return the parsed @INodeNamed
    */
  @JsonCreator
  def apply(id: String): INodeNamed = presolve(id) match {
    // The whole string must be consumed; any segment left after the name is rejected, unlike
    // presolve which hands leftovers back.
    case (id, Nil) ⇒ id
    case (id, x) ⇒ throw new IllegalArgumentException("string had an unknow tail " + id + " : " + x)
  }

  /** presolve an @INodeNamed from a string notation
    *
    * <p>expects a string in the form <tt>...#id>Item</tt>
    * <ul>
    * <li><tt>...</tt> is the uninterpreted representation of an @INodeID</li>
    * <li><tt>#</tt> is indicates the start of a @NameSegment</li>
    * <li><tt>id</tt> is the used to identify an @INode</li>
    * <li><tt>></tt> is the separator between a @ID</li>
    * <li><tt>Item</tt> is a uninterpreted non-empty string not containing @IDSegment</li>
    * </ul>
    *
    * @param id a string form to instantiate an @INodeNamed
    * @return the INodeNamed and the remainder of the string
    */
  def presolve(id: String): (INodeNamed, Seq[IDSegment]) = presolve(SegmentedID.segmentize(id))

  /** presolve an @INodeNamed from a segmented notation
    *
    * <p>expects a string in the form <tt>...#id>Item</tt>
    * <ul>
    * <li><tt>...</tt> is the uninterpreted representation of an @INodeID</li>
    * <li><tt>#</tt> is indicates the start of a @NameSegment</li>
    * <li><tt>id</tt> is the used to identify an @INode</li>
    * <li><tt>></tt> is the separator between a @ID</li>
    * <li><tt>Item</tt> is a uninterpreted non-empty string not containing @IDSegment</li>
    * </ul>
    *
    * @param segments the segments to use
    * @return the INodeNamed and remaining segments
    */
  def presolve(segments: Seq[IDSegment]): (INodeNamed, Seq[IDSegment]) = {
    // The inode's segments are consumed first, so the name must be the very next segment after
    // them.
    val (inode, remainder) = INodeID.presolve(segments)
    presolve(inode, remainder)
  }

  /** presolve an @INodeNamed from a string notation
    *
    * <p>expects a string in the form <tt>...#id>Item</tt>
    * <ul>
    * <li><tt>...</tt> is the uninterpreted representation of an @INode</li>
    * <li><tt>#</tt> is indicates the start of a @NameSegment</li>
    * <li><tt>id</tt> is id of an @INode</li>
    * <li><tt>></tt> is the separator between a @ID</li>
    * <li><tt>Item</tt> is a uninterpreted non-empty string not containing @NameSegment</li>
    * </ul>
    *
    * @param segments the segments to resolve
    * @param inode    the already resolved inode
    * @return the INodeNamed and the remainder of the string
    */
  def presolve(inode: INodeID, segments: Seq[IDSegment]): (INodeNamed, Seq[IDSegment]) = {
    // On an empty segment list, head throws NoSuchElementException rather than the
    // IllegalArgumentException used for other malformed input, so callers catching only the latter
    // will miss it.
    val (head, tail) = (segments.head, segments.drop(1))
    head match {
      // Exactly one segment is taken as the name; the rest is returned so a caller can keep
      // parsing a longer ID.
      case named: NameSegment ⇒ (new INodeNamed(inode, named), tail)
      case _ ⇒ throw new IllegalArgumentException("next segment is not a NameSegment but " + head)
    }
  }

}
