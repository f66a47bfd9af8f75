/*
 * Builds the Java-model reply annotation from caller metadata, taking only the optional comment
 * text from the JSON payload.
 */
package com.dorviza.cloud.core.lib.report.annotation

import spray.json.JsValue
import spray.json.lenses.JsonLenses._
import java.util.{ArrayList, Date}

import scala.collection.JavaConverters.setAsJavaSetConverter
import com.dorviza.cloud.core.lib.report.model.annotation.{ReplyAnnotation => JavaReplyAnnotation}

object ReplyAnnotation {
  val contentLens = 'content.?

  def apply(userName: String,
            name: String,
            page: Int,
            creationdate: Date,
            date: Date,
            author: String,
            messageNumber: String,
            replyToId: String,
            jsValue: JsValue,
            tags: Set[String]
           ): JavaReplyAnnotation = {
    // A payload with no content field yields an empty comment instead of failing.
    val comment = jsValue.extract[String](contentLens) getOrElse ""
    // Both integer lists start empty, and tags are copied into a fresh mutable HashSet for the
    // Java object.
    new JavaReplyAnnotation(userName, name, page, creationdate, date, author, messageNumber,
      new ArrayList[Integer](), new ArrayList[Integer](), comment, replyToId, new java.util.HashSet[String](setAsJavaSetConverter(tags).asJava))
  }

}
