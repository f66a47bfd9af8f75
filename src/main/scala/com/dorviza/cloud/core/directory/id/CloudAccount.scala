/*
 * Builds and parses cloud account identifiers made of the prefix, a countspace name and a 16-digit
 * code written as hyphenated groups of four. encode turns a non-negative index into that code in
 * three steps: it reverses the index's zero-padded digits, appends a checksum keyed on the
 * countspace, and shuffles the digits with one of ten permutations chosen by the index's last
 * digit. decode undoes each step and rejects a code whose length, version or checksum does not
 * match. A spray-json format reads and writes the identifier as a plain JSON string.
 */
package com.dorviza.cloud.core.directory.id

import java.nio.charset.StandardCharsets

import com.fasterxml.jackson.annotation.JsonCreator
import spray.json._

import scala.collection.immutable.Seq

object CloudAccount {
  val pfx = "a"
  val pfx_full = s"$pfx-"

  /**
   * Jackson calls this to build an account from its string form; if DirectoryID yields something
   * other than a CloudAccount, the cast throws ClassCastException.
   */
  @JsonCreator
  def apply(ca: String) = DirectoryID(ca).asInstanceOf[CloudAccount]

  def parse(ca:String):CloudAccount = CloudAccountV1(ca)

  def apply(dcs:DirectoryCountspace, idx:BigInt):CloudAccount = CloudAccountV1(dcs,idx)
}

trait CloudAccount extends DirectoryID {
  final override def toString = s"$asString: $humanString"
  def version: Int

  override def humanString: String = s"CloudAccount($dcs,$version,$index)"
}

object CloudAccountV1 {
  val version = 1
  private val prime = 997
  private val checkLength = prime.toString.length
  private val totalDigitCount = 16 //excluding hyphens, including version and permutation digit
  private val mobileDigitCount = totalDigitCount - 2 //version and permutation digit are fixed
  /**
   * 16 - 2 - 3 leaves 11 counter digits; with the permutation digit taken from the index, indexes
   * of up to 12 digits fit.
   */
  private val counterDigitCount = mobileDigitCount - checkLength

  private[id] val permutations = Seq(
    Seq(13, 1, 7, 4, 2, 0, 5, 12, 3, 8, 10, 6, 9, 11),
    Seq(6, 9, 0, 2, 4, 3, 10, 7, 5, 8, 12, 11, 1, 13),
    Seq(2, 12, 7, 6, 10, 11, 4, 5, 0, 8, 9, 1, 13, 3),
    Seq(8, 6, 13, 5, 11, 12, 1, 3, 9, 10, 0, 4, 7, 2),
    Seq(7, 8, 3, 12, 10, 6, 11, 9, 0, 2, 13, 4, 5, 1),
    Seq(13, 4, 8, 1, 9, 0, 6, 3, 7, 5, 10, 2, 12, 11),
    Seq(9, 2, 13, 6, 5, 4, 11, 10, 0, 12, 8, 1, 3, 7),
    Seq(4, 6, 7, 12, 11, 3, 2, 0, 13, 8, 10, 9, 1, 5),
    Seq(2, 0, 11, 5, 13, 12, 8, 7, 10, 4, 3, 1, 6, 9),
    Seq(5, 1, 10, 4, 8, 2, 9, 0, 6, 7, 13, 3, 12, 11)
  )

  /**
   * For each permutation p, the inverse holds at position v the index i where p(i) == v, so
   * indexing by it restores the original digit order.
   */
  private[id] val inversions = permutations.map( p => p.zipWithIndex.sortBy(_._1).map(_._2) )

  /**
   * Zero-pads the decimal form on the left to the given width; a number longer than the width
   * throws instead of being truncated.
   */
  private def fixedDigits(digits:Int, in:Long):String = {
    val start = in.toString
    val out = (0 until (digits - start.length)).map(_ => '0').mkString + start
    if (out.length > digits) {
      throw new IllegalArgumentException("account index too big")
    } else out
  }

  /**
   * Folds the name's UTF-8 bytes into an Int, shifting left three bits per byte; overflow wraps,
   * and abs drops the sign before the number is used in the checksum string.
   */
  private def dcsNumber(dcs: DirectoryCountspace):Int = Math.abs( dcs.name.getBytes(StandardCharsets.UTF_8).map(_.toInt).fold(0)((a, b) => (a << 3) + b) )

  private def computeMod(dcs: DirectoryCountspace, reverse:String):Long = {
    val dcsN = dcsNumber(dcs)
    // Keeping the last 18 characters makes the value fit a Long: the 12 reversed digits plus at
    // most six trailing digits of the countspace number.
    s"$dcsN$reverse".takeRight(18).toLong % prime
  }

  private def encode(dcs: DirectoryCountspace, idx:Long):String = {
    // Example: idx 42 gives perm 2 and reverse "240000000000"; the 11 digits after the first, plus
    // the 3-digit checksum, are reordered by permutations(2) and framed as "1" + 14 digits + "2".
    val perm = (idx % 10).toInt
    val reverse = fixedDigits(counterDigitCount + 1, idx).reverse
    val mod = computeMod(dcs, reverse)
    val modStr = fixedDigits(checkLength, mod)

    val prePerm = (reverse.drop(1) + modStr).to[Seq]
    val postPerm = permutations(perm).map(prePerm).mkString
    val all = s"$version$postPerm$perm"
    all.grouped(4).mkString("-")
  }

  private def decode(dcs: DirectoryCountspace, digits: String): Long = {
    val shrink = digits.replace("-", "")
    if (shrink.size != totalDigitCount ) {
      throw new IllegalArgumentException("not a cloud account")
    }

    if ( shrink.head.toString.toInt != version ) {
      throw new IllegalArgumentException("not a cloud account")
    }

    // The trailing digit chooses the inverse permutation and is also the first reversed digit, so
    // it is put back in front of the counter digits.
    val perm = shrink.last.toString.toInt
    val mobileDigits = shrink.drop(1).dropRight(1)

    val (counterDigits,modStr) = inversions(perm).map(mobileDigits).mkString.splitAt(counterDigitCount)

    val reverse = s"$perm$counterDigits"
    if (computeMod(dcs, reverse) != modStr.toLong) {
      throw new IllegalArgumentException("not a cloud account")
    }

    reverse.reverse.toLong
  }

  def apply(in:String):CloudAccountV1 = {
    // Limiting the split to three parts keeps the code's own hyphens in the third part.
    val split = in.split("-",3)
    if (split(0) != CloudAccount.pfx) {
      throw new IllegalArgumentException("not a cloud account")
    }
    val dcs = DirectoryCountspace(split(1))
    CloudAccountV1(dcs, decode(dcs, split(2)))
  }

  /**
   * Indexes above Long.MaxValue are clamped to it here rather than rejected.
   */
  def apply(dcs: DirectoryCountspace, idx: BigInt):CloudAccountV1 = new CloudAccountV1(dcs, if (idx > Long.MaxValue) Long.MaxValue else idx.longValue() )
}

case class CloudAccountV1(override val dcs: DirectoryCountspace, idx:Long) extends CloudAccount {
  // This rejection means encode only ever receives non-negative indexes.
  if (idx<0) {
    throw new IllegalArgumentException("negative indexes not allowed")
  }
  override val version = CloudAccountV1.version
  override val index: BigInt = idx

  // lazy, so it is computed again after Java deserialization, which leaves a transient field unset
  @transient
  override lazy val asString: String = {
    val magic = CloudAccountV1.encode(dcs, idx)
    s"${CloudAccount.pfx}-${dcs.name}-$magic"
  }
}

trait CloudAccountSpraySupport extends DefaultJsonProtocol {
  implicit val _cloudAccountProto = jsonFormat[CloudAccount]({
    case JsString(s) => CloudAccount(s)
    // JSON null and a null account map to each other; any other JSON value fails.
    case JsNull => null
    case x => throw new IllegalArgumentException(s"cannot parse CloudAccount from $x")
  }, {
    case x:CloudAccount => JsString(x.asString)
    case null => JsNull
  })
}

object CloudAccountSpraySupport extends CloudAccountSpraySupport
