package com.dorviza.cloud.core.repofabric.id

import java.util.regex.Pattern

import com.dorviza.cloud.core.directory.id._
import com.fasterxml.jackson.annotation.{JsonCreator, JsonValue}
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.deser.std.StdNodeBasedDeserializer
import com.fasterxml.jackson.databind.node.{NullNode, POJONode, TextNode}
import com.fasterxml.jackson.databind.{DeserializationContext, JsonNode}
import spray.json._

import scala.annotation.meta.getter
import scala.collection.immutable.Seq

/** Identifies an iNode. You can retrieve its [[RepositoryID]] by
  * requesting the prefix. As a consequence, this needs to be a unique ID.
  *
  * The [[RepositoryID]] of this [[INodeID]] is the first element of the prefix. The last element of the ID_seq is the
  * [[INodeIndex]].
  *
  */
case class INodeID(repository: RepositoryID, index: INodeIndex)
  extends PrefixSpaced
    with INodeVersion {
  /**
   * The prefix holds just the repository, so the index must be unique within it.
   */
  override def prefix: Seq[RepositoryID] = repository :: Nil

  override def id: INodeID = this

  /**
   * A bare INodeID stands for the latest version of itself.
   */
  override def version = Last
}

object INodeID {
  /** parse an [[INodeID]] out of a string. Fails if any input remains after the [[INodeIndex]].
    *
    * @param id
    * @return the parsed [[INodeID]]
    */
  @JsonCreator
  def apply(id: String): INodeID = presolve(id) match {
    // Only an id with no segments after the index is accepted.
    case (id: INodeID, Nil) => id
    case (id: INodeID, x) => throw new IllegalArgumentException("string had an unknow tail " + id + " : " + x)
  }

  def presolve(id: String): (INodeID, Seq[IDSegment]) = {
    presolve(SegmentedID.segmentize(id))
  }

  def presolve(segments: Seq[IDSegment]): (INodeID, Seq[IDSegment]) = DirectoryID.presolve(segments) match {
    case (repo: RepositoryID, remainder) => presolve(repo, remainder)
    case (x, _) => throw new IllegalArgumentException("expected repository id got " + x)
  }

  def presolve(repo: RepositoryID, segments: Seq[IDSegment]): (INodeID, Seq[IDSegment]) = {
    // With nothing after the repository, this throws an index error rather than
    // IllegalArgumentException.
    val rhs = segments(0)
    val remainder = segments.drop(1)
    rhs match {
      case index: INodeIndex => ((INodeID(repo, index), remainder))
      case _ => throw new IllegalArgumentException("next segment is not a INodeIndex but " + rhs)
    }
  }
}

/** a revision ID represents one version of an iNode.
  * This can be a specific version or a range of versions. A wildcard is represented by an empty String ("").
  *
  */
sealed trait Version {
  @(JsonValue @getter)
  def asString: String

  def includes(v: Long): Boolean

  def includes(v: Version): Boolean
}

object Version {
  @JsonCreator
  def apply(in: String): Version = {
    // Empty text means Last, matching Last.asString, so Last round-trips.
    if(in.isEmpty) Last
    else {
      val exactMatcher = exactVersionPattern.matcher(in)
      val rangeMatcher = rangePattern.matcher(in)

      // The pattern admits digits only, but a value past Long.MaxValue still throws
      // NumberFormatException from parseLong.
      if (exactMatcher.matches()) ExactVersion(java.lang.Long.parseLong(exactMatcher.group()))
      else if (rangeMatcher.matches()) {

        // Braces run against the usual interval notation: on the lower side "(" means inclusive
        // and ")" exclusive; on the upper side ")" is inclusive and "(" exclusive. For example,
        // "(3,7(" covers 3 <= v < 7.
        val lowerInclusive = rangeMatcher.group(lowerbrace).equals("(")
        val lowerVal = if ("".equals(rangeMatcher.group(lower))) None else Some(java.lang.Long.parseLong(rangeMatcher.group(lower)))
        val upperVal = if ("".equals(rangeMatcher.group(upper))) None else Some(java.lang.Long.parseLong(rangeMatcher.group(upper)))
        val upperInclusive = rangeMatcher.group(upperbrace).equals(")")

        //No value and inclusive is not allowed
        if (lowerVal.isEmpty && lowerInclusive) {
          throw new IllegalArgumentException("lower interval cannot be undefined and inclusive")
        }
        if (upperVal.isEmpty && upperInclusive) {
          throw new IllegalArgumentException("upper interval cannot be undefined and inclusive")
        }

        VersionRange(
          lowerVal.map((_, lowerInclusive)),
          upperVal.map((_, upperInclusive))
        )
      }
      else throw new IllegalArgumentException(in + " is not a version or version range")
    }
  }

  val exactVersionPattern = Pattern.compile("\\p{Digit}+")

    val lowerbrace = "lowerbrace"
    val lower = "lower"
    val upper = "upper"
    val upperbrace = "upperbrace"

  val rangePattern = Pattern.compile("(?<" + lowerbrace + ">[()])(?<" + lower + ">\\p{Digit}*),(?<" + upper + ">\\p{Digit}*)(?<" + upperbrace + ">[()])")
}

/** Identifies one specific Version
  *
  */
case class ExactVersion(v: Long) extends Version {
  override def asString = v toString

  override def includes(v: Long): Boolean = this.v == v

  /**
   * Only an equal ExactVersion is included, not a range that happens to cover just v.
   */
  override def includes(v: Version): Boolean = this == v
}

/** A range of versions.
  *
  * @param lower if defined defines the lower bound, true if inclusive
  * @param upper if defined defines the upper bound, true if inclusive
  */
case class VersionRange(lower: Option[(Long, Boolean)], upper: Option[(Long, Boolean)]) extends Version {

  @transient override lazy val asString: String = {

    val lowerString = lower match {
      case None => ")"
      // Emits the same brace convention the parser reads, so Version(r.asString) gives back an
      // equal range.
      case Some((x, false)) => ")" + x
      case Some((x, true)) => "(" + x
    }
    val upperString = upper match {
      case None => "("
      case Some((x, false)) => x + "("
      case Some((x, true)) => x + ")"
    }

    lowerString + "," + upperString

  }

  override def includes(v: Long): Boolean = {
    //If there is no lower bound, all values are included. The same applies to upper.
    //If there is a lower bound, and if the value is inclusive. The value must greater or equal
    //If there is a lower bound, and is not inclusive. The value must be greater
    val lowerOk = lower match {
      case None => true
      case Some((x, false)) => v > x
      case Some((x, true)) => v >= x
    }
    lowerOk && (upper match {
      case None => true
      case Some((x, false)) => v < x
      case Some((x, true)) => v <= x
    })
  }

  override def includes(v: Version): Boolean = v match {
    case ExactVersion(x) => includes(x)
    // A range contains Last only when it has no upper bound.
    case Last => upper.isEmpty
    case VersionRange(l, u) =>
      // Equal ranges always fit. Otherwise a defined bound never fits an open bound in the
      // argument, and matching values fit only if this bound is inclusive or both are exclusive.
      if ((lower == l) && (upper == u)) true
      else {
        val lowerfits: Boolean =
          //Spec Same as me
          (lower == l) ||
            //Lower bound not defined - fits always
            lower.isEmpty ||
            //If my and spec lower bound are defined
            (lower.isDefined && l.isDefined &&
              //If my lower bound is inclusive and <= spec lower bound OR my lower bound < spec lower bound
              (lower.get._2 & lower.get._1 <= l.get._1 || lower.get._1 < l.get._1))
        val upperfits: Boolean =
          //Spec Same as me
          (upper == u) ||
            //Upper bound not defined - fits always
            upper.isEmpty ||
            //If my and spec upper bound are defined
            (upper.isDefined && u.isDefined &&
              //If my upper bound is inclusive and >= spec upper bound OR my upper bound > spec upper bound
              (upper.get._2 & upper.get._1 >= u.get._1 || upper.get._1 > u.get._1))

        lowerfits & upperfits

      }

  }
}

/** special case for the very latest version.
  *
  */
case object Last extends Version {
  override def asString = ""

  override def includes(v: Long): Boolean = true

  override def includes(v: Version): Boolean = true
}

/** 0..1 iNode version represents a specific [[INodeID]] in a specific [[Version]] */
@JsonDeserialize(using = classOf[INodeVersionD])
sealed trait INodeVersion {

  /** the raw iNode without any version qualifications */
  def id: INodeID

  def version: Version

  /** does this [[INodeVersion]] include a given [[INodeVersion]]
    *
    * @param v incoming [[INodeVersion]]
    * @return true if this [[Version]] is either the same as or a superset
    */
  def includes(v: INodeVersion): Boolean = {
    // The raw ids must be equal, and only then are the versions compared.
    id == v.id && version.includes(v.version)
  }

  def asString: String
}

class INodeVersionD extends StdNodeBasedDeserializer[INodeVersion](classOf[INodeVersion]) {
  override def convert(node: JsonNode, ctxt: DeserializationContext): INodeVersion = node match {
    // A POJONode must already hold an INodeVersion, or the cast throws ClassCastException.
    case pojo: POJONode => pojo.getPojo.asInstanceOf[INodeVersion]
    case text: TextNode => INodeVersion(text.textValue())
    // JSON null becomes a null INodeVersion instead of an error. The spray-json reader behaves the
    // same way.
    case _: NullNode => null
    case x => throw new IllegalArgumentException("not a valid input " + x)
  }
}

trait INodeVersionProtocol extends DefaultJsonProtocol {

  // spray-json format for INodeVersion, using its string form
  implicit object INodeVersionFormat extends RootJsonFormat[INodeVersion] {
    def write(v: INodeVersion) = JsString(v.asString)

    def read(js: JsValue): INodeVersion = js match {
      case JsString(text) => INodeVersion(text)
      case JsNull => null // scalastyle:ignore
      case x => throw new IllegalArgumentException("not a valid input " + x)
    }
  }

}

object INodeVersion {

  /** main factory method to create the specialised instances
    *
    * @param itemV the item ID, optionally followed by "=" and a version
    * @return instance of INodeVersion
    */
  @JsonCreator
  def apply(itemV: String): INodeVersion = {
    if (itemV.contains("=")) {
      // Text before the first "=" is the id and the next piece is the version.
      val s = itemV.split('=')
      INodeVersion(INodeID(s(0)), Version(s(1)))
    } else {
      INodeVersion(INodeID(itemV), Last)
    }
  }

  /** main factory method to create the specialised instances
    *
    * @param id      the item ID
    * @param version the version
    * @return instance of INodeVersion
    */
  def apply(id: INodeID, version: Version = Last): INodeVersion =
    // A version of Last yields the INodeID itself, so RealINodeVersion is only built with an
    // explicit version, and "x=" plus Last never appears in text.
    if (version == Last) id else new RealINodeVersion(id, version)

  def unapply(itemV: INodeVersion): Option[(INodeID, Version)] =
    Some((itemV.id, itemV.version))
}

/** implementation for [[INodeVersion]]s with an actual version */
case class RealINodeVersion private[id](override val id: INodeID, override val version: Version) extends INodeVersion {
  @(JsonValue @getter)
  /**
   * For example, "<id>=(3,(" is the text form, which INodeVersion.apply parses back.
   */
  @transient override lazy val asString = id.asString + "=" + version.asString
}
