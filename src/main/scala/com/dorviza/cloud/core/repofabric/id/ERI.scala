package com.dorviza.cloud.core.repofabric.id

import com.dorviza.cloud.core.directory.id.{DirectoryID, INodeIndex, NameSegment, RepositoryID}
import com.dorviza.cloud.core.utiljava.service.Path
import com.fasterxml.jackson.annotation.{JsonCreator, JsonValue}
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

import scala.collection.immutable.Seq

/**
  * An ID of the repository fabric: a root (a repository, an inode version or a name in a
  * repository), possibly followed by relative names. Its string form starts with 'eri://'.
  */
@JsonDeserialize(using = classOf[ERID])
trait ERI extends Serializable {
  /** the string form, also the JSON value */
  @JsonValue
  def asString: String

  def repository: RepositoryID

  def root: RootERI

  /** the names after the root, not escaped */
  def pathSegments: Seq[String]

  /** the canonical form of this ERI */
  def cname: ERI

  def /(name: String): RelativeERI = RelativeERI(this, name)
}

/**
  * methods related to creation of IDs based on string or [[DirectoryID]]
  */
object ERI{
  val schema = "eri://"

  /**
    * creates an ERI from its string form, which has to start with the schema
    */
  @JsonCreator
  def apply(eri : String): ERI = {
    //we have to cut off the schema prefix

    if (!eri.startsWith(schema)) {
      throw new IllegalArgumentException(s"$eri  does not start with $schema")
    }
    else {
      val id = eri.substring(schema.length)
      parseNoSchema(id)
    }
  }

  def parseNoSchema(eri: String): ERI = {
    if (eri.contains("/")){
      //the passed string has a path at the end - the path elements after slashes are decoded
      val segments = eri.split("/").to[Seq]
      // The head is the root id and stays raw; only the names after it are decoded.
      val head = segments.head
      val tail = for(segment <- segments.tail) yield Path.decodePathSegment(segment)
      parseSegments(head +: tail)

    }
    else
    //an inode version, a repository, or a repository with a single inode or name segment
      if(eri contains "=")
        // Any '=' selects the inode version form before DirectoryID.presolve is tried.
        INodeERI(INodeVersion(eri))
      else
        DirectoryID.presolve(eri) match {
          case (rid: RepositoryID, Nil) => RepoERI(rid)
          case (rid: RepositoryID, Seq(inode: INodeIndex)) => INodeERI(INodeID(rid, inode))
          case (rid: RepositoryID, Seq(name: NameSegment)) => NamedERI(RepoNamed(rid, name))
          // Other presolve results, such as more than one segment, are rejected.
          case x => throw new IllegalArgumentException(s"expected repository or inode id got $x")
        }
  }

  /*
  creates an ERI from multiple segments: the first one is the root, the rest are appended as relative names
   */
  def parseSegments(segments: Seq[String]) : ERI = {
    val rootStr = segments.head
    // parseSegments is public, and a slash here would send the root back through path parsing.
    if (rootStr.contains("/"))
      throw new IllegalArgumentException(s"first segment cannot contain /, got: $rootStr")
    val root = parseNoSchema(rootStr)
    if(segments.tail.isEmpty)
      root
    else
      // Names are appended left to right with /, so the first name ends up next to the root.
      segments.tail.foldLeft[ERI](root)( (an:ERI, as:String) => an./(as) )
  }

  /*
   * can be used to match an ERI to its underlying repository
   */
  def unapply(eri: ERI): Option[RepositoryID] = Some(eri.repository)

}
