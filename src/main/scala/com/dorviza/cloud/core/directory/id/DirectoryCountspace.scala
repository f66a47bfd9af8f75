package com.dorviza.cloud.core.directory.id

import java.nio.charset.StandardCharsets

import com.fasterxml.jackson.annotation.{JsonCreator, JsonValue}

import scala.annotation.meta.getter
import scala.collection.immutable.Seq

/**
  * Countspace descriptor
  *
  * @param name simplified name of countspace (ASCII 7bit, non-empty, no longer than 63, lowercase)
  */
// TODO: perhaps restrict with regexp?
final class DirectoryCountspace private(@(JsonValue @getter) val name: String) extends Serializable {
  if (name.length == 0) throw new IllegalArgumentException("directory countspace cannot be empty")
  // length counts UTF-16 chars; it equals the byte count only once the ASCII check below passes.
  if (name.length > 63) throw new IllegalArgumentException(s"directory countspace max lenght 63, " +
    s"got ${name.length} of $name")
  if (name != name.toLowerCase) throw new IllegalArgumentException("directory countspace must be lowercase, " +
    s"got $name")
  // Any non-ASCII character encodes to UTF-8 bytes of 0x80 or above, which are negative as signed
  // bytes: "é" gives -61, -87.
  if (name.getBytes(StandardCharsets.UTF_8)
    .exists(x => x < 0)) throw new IllegalArgumentException(s"directory countspace must pure 7 bit ASCII, got $name")

  override def toString(): String = s"DCS($name)"

  override def hashCode(): Int = name.hashCode

  /**
   * Equality and hash use only the name, so an uncached instance equals the cached one with the
   * same name.
   */
  override def equals(other: Any): Boolean = other match {
    case that: DirectoryCountspace => that.name == name
    case _ => false
  }
}

/**
 * apply returns the shared Spaces instance for known names and a new validated one otherwise, so
 * compare with equals, not eq.
 */
object DirectoryCountspace {

  /**
    * Factory method to produce (or retrieve from cache) countspace descriptor.
    *
    * @param name directory countspace name
    * @return an instance of DirectoryCountspace
    */
  @JsonCreator
  def apply(name: String): DirectoryCountspace = Spaces.space.get(name).getOrElse(new
      DirectoryCountspace(name))

  /**
    * Matcher to extract simple countspace name
    */
  def unapply(in: DirectoryCountspace): Option[String] = Some(in.name)

  /**
    * Known spaces cached to prevent duplication
    */
  object Spaces {
    val dev = new DirectoryCountspace("dev")
    val p = new DirectoryCountspace("p")
    val t = new DirectoryCountspace("t")
    val at = new DirectoryCountspace("at")
    val ut = new DirectoryCountspace("ut")
    val d = new DirectoryCountspace("d")

    /**
     * The lookup map is built from this list; a new cached space must be added here as well.
     */
    val spaces: Seq[DirectoryCountspace] = dev :: p :: t :: at :: ut :: d :: Nil
    val space: Map[String, DirectoryCountspace] = spaces.map(s => s.name -> s).toMap
  }

}
