/*
 * Builds annotation model objects from a JSON value and converts XFDF-style date strings into
 * epoch-millisecond strings. `apply` reads fields through spray-json lenses and parses both dates
 * with `getTimestampFromXfdfDateString`. It then derives an author name and picks the annotation
 * subclass from which optional fields are present. Date strings that are too short or fail to
 * parse raise `XfdfDateStringException`.
 */
package com.dorviza.cloud.core.lib.report.annotation

import java.text.SimpleDateFormat
import java.util.Date

import com.dorviza.cloud.core.lib.report.model.annotation.{BaseAnnotation, ReviewAnnotation, ReviewState}
import com.dorviza.cloud.core.lib.report.model.exceptions.StatusCodeException
import org.apache.pdfbox.pdmodel.PDDocument
import spray.json.JsValue
import spray.json.lenses.ScalarLens
import spray.json.lenses.JsonLenses._

import scala.collection.JavaConverters._

/**
 * The status code defaults to 500 when a caller gives none.
 */
class XfdfDateStringException(message: String, statusCode: Int = 500)
  extends StatusCodeException(message, statusCode)

object SBaseAnnotation {

  /**
   * Lenses ending in `.?` extract an Option, so a missing field yields None; the plain
   * `ScalarLens` fields below must be present for extraction to succeed.
   */
  private val inreplyToLens = 'inreplyto.?
  private val linkedToLens = 'linkedto.?
  private val stateLens = 'state.?

  private val nameLens: ScalarLens = 'name
  private val pageLens: ScalarLens = 'page

  private val dateLens: ScalarLens = 'date
  private val creationdateLens = 'creationdate
  private val firstnameLens = 'firstname.?
  private val lastnameLens = 'lastname.?
  private val tagsLens = 'tags.?
  private val usernameLens: ScalarLens = 'username

  private val fullMessageNumberLens: ScalarLens = 'fullMessagenumber

  /** Create an Annotation (or one of its subclasses) based on a JsValue and a PDDocument.
    */
  def apply(jsValue: JsValue, docOpt: Option[PDDocument]): BaseAnnotation = {
    val name = jsValue.extract[String](nameLens)
    val page = jsValue.extract[Int](pageLens)

    // Both dates go through the XFDF parser, so a malformed creationdate or date aborts
    // construction with `XfdfDateStringException`.
    val creationdate = new Date(getTimestampFromXfdfDateString(jsValue.extract[String](creationdateLens)).toLong)
    val date = new Date(getTimestampFromXfdfDateString(jsValue.extract[String](dateLens)).toLong)
    val firstName: Option[String] = jsValue.extract[String](firstnameLens)
    val lastName: Option[String] = jsValue.extract[String](lastnameLens)
    val tags = jsValue.extract[Set[String]](tagsLens).getOrElse(Set.empty)

    val userName = jsValue.extract[String](usernameLens)
    // The author is "first last" only when both names are present; otherwise the username is used.
    val author: String = firstName match {
      case Some(first) => {
        lastName match {
          case Some(last) => first + " " + last
          case _ => userName
        }
      }
      case _ => userName
    }

    val fullMessageNumber: String = jsValue.extract[String](fullMessageNumberLens)
    val replyToId: Option[String] = jsValue.extract[String](inreplyToLens)
    val linkedTo: Option[String] = jsValue.extract[String](linkedToLens)
    val state: Option[String] = jsValue.extract[String](stateLens)

    // A LinkedAnnotation is chosen only when there is no state, no inreplyto and a linkedto value.
    if (state == None && replyToId == None) {
      linkedTo match {
        case Some(linkedTo) => return LinkedAnnotation(userName, name, page, creationdate, date, author, fullMessageNumber, linkedTo, jsValue, docOpt, tags)
        case _ =>
      }
    }

    // A ReviewAnnotation needs both a state and a reply id, and the state is lowercased before
    // `ReviewState.valueOf`.
    state match {
      case Some(realState) => replyToId match {
        case Some(id) => return new ReviewAnnotation(userName, name, page, creationdate, date, author, fullMessageNumber,
          id, ReviewState.valueOf(realState.toLowerCase), new java.util.HashSet[String](tags.asJava))
        case _ =>
      }
      case _ =>
    }

    // A state without a reply id falls through to here, so it becomes a plain Annotation.
    replyToId match {
      case Some(id) => ReplyAnnotation(userName, name, page, creationdate, date, author, fullMessageNumber, id, jsValue, tags)
      case _ => Annotation(userName, name, page, creationdate, date, author, fullMessageNumber, jsValue, docOpt, tags)
    }
  }

  def getTimestampFromXfdfDateString(xfdfDate: String): String = {
    // A new formatter is built on every call, so no `SimpleDateFormat` instance is shared between
    // calls.
    val df = new SimpleDateFormat("yyyyMMddHHmmssZ")
    val b: StringBuffer = new StringBuffer(xfdfDate)
    // Nineteen characters is "D:" plus 14 date digits plus 3 more. For example, "D:" + 14 digits +
    // "+01'00'" has 23 characters and is reduced to the 14 digits + "+0100", which the `Z` pattern
    // accepts.
    if (b.length < 19) {
      throw new XfdfDateStringException(xfdfDate)
    } else {
      // delete the 2 first chars, which are D:
      b.delete(0, 2)

      // remove all apostrophes (e.g. in a time zone offset like +01'00') so the format can parse it
      for (i <- b.length - 1 to 0 by -1) {
        // Walking from the end means `deleteCharAt` never shifts a character that has not yet been
        // checked.
        if (b.charAt(i) == '\'')
          b.deleteCharAt(i)
      }

      try {
        java.lang.Long.toString(df.parse(b.toString).getTime)
      }
      catch {
        // Any parse failure is rethrown with the raw input as the message, and the original
        // exception is not attached.
        case e: Exception => throw new XfdfDateStringException(xfdfDate)
      }
    }
  }
}
