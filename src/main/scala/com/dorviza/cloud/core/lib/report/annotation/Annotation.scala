/*
 * Builds report annotation model objects from JSON annotation records and can attach drawing data
 * tied to a PDFBox document. apply reads the type, content and color through spray-json lenses,
 * creates empty state, reply and link lists, and hands the type and JSON to parseGraphicInfo.
 * parseGraphicInfo maps the type to a shape name and coordinate arrays. When no document is given,
 * no graphic info is built.
 */
package com.dorviza.cloud.core.lib.report.annotation

import java.awt.Color
import java.util.Date

import com.dorviza.cloud.core.lib.report.model.annotation.{Annotation => JavaAnnotation, _}
import com.dorviza.cloud.core.lib.report.model.exceptions.StatusCodeException
import com.dorviza.cloud.core.lib.report.util.AnnotationUtils._
import org.apache.commons.io.IOUtils
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import spray.json._
import spray.json.DefaultJsonProtocol._
import spray.json.lenses.ScalarLens
import spray.json.lenses.JsonLenses._

import scala.collection.JavaConverters._

case class AnnotationNotRecognizedException(shape: String)
  extends StatusCodeException(s"Annotation type not recognized: $shape", 400)
case object NoGraphicInfoForAnnotationException
  extends StatusCodeException("There was no graphic info for this annotation. Can not draw!", 400)

object Annotation {

  /**
   * Lenses ending in .? yield an Option, so an absent field reads as None; fields read through a
   * plain ScalarLens must be present.
   */
  val contentLens = 'content.?
  val startLens: ScalarLens = 'start
  val endLens: ScalarLens = 'end
  val gestureLens = 'inklist / 'gesture
  val annotTypeLens: ScalarLens = 'annotType
  val headOptLens = 'head.?
  val tailOptLens = 'tail.?
  val colorOptLens = 'color.?
  val rectLens: ScalarLens = 'rect

  val marginForViewer = 0.5d
  val noteMargin = 20f
  val defaultColor = "#ff0000"
  /**
   * Placeholder PNG read from the classpath once, when the object is initialised; graphic info
   * images are built from these bytes.
   */
  val noThumbnailImage = IOUtils.toByteArray(getClass.getResourceAsStream("/images/no_thumbnail.png"))

  def apply(userName: String,
            name: String,
            page: Int,
            creationdate: Date,
            date: Date,
            author: String,
            messageNumber: String,
            jsValue: JsValue,
            docOpt: Option[PDDocument],
            tags: Set[String]): JavaAnnotation = {
    // The type lens is not optional, so a record without annotType makes extraction throw.
    val annotType = jsValue.extract[String](annotTypeLens)
    val comment = jsValue.extract[String](contentLens).getOrElse("")
    // A missing color falls back to defaultColor, which decodes to pure red (255,0,0); a malformed
    // string makes Color.decode throw NumberFormatException.
    val color = Color.decode(jsValue.extract[String](colorOptLens).getOrElse(defaultColor))
    val states: java.util.List[AnnotationState] = new java.util.ArrayList()
    val replies: java.util.List[JavaAnnotation] = new java.util.ArrayList()
    val linkedAnnotations: java.util.List[LinkedAnnotation] = new java.util.ArrayList()
    // With docOpt as None this yields null, and the model constructor receives that null.
    val graphicInfo = parseGraphicInfo(docOpt, annotType, jsValue).orNull
    new JavaAnnotation(userName, name, messageNumber, page, comment, color, creationdate,
      date, author, states, replies, graphicInfo, linkedAnnotations, new java.util.HashSet[String](tags.asJava))
  }

  def parseGraphicInfo(docOpt: Option[PDDocument], annotType: String, jsValue: JsValue): Option[AnnotationGraphicInfo] = {
    docOpt.map { doc =>
      var shapeName: String = null
      var coords: Object = null
      if (annotType == LINE) {
        // Points are comma-separated text, so "10.5,20" becomes Array(10.5, 20.0); a non-numeric
        // part throws NumberFormatException.
        val start = jsValue.extract[String](startLens).split(",").map(_.toDouble)
        val end = jsValue.extract[String](endLens).split(",").map(_.toDouble)
        shapeName = {
          val head = jsValue.extract[String](headOptLens)
          val tail = jsValue.extract[String](tailOptLens)
          // Either a head or a tail field being present, whatever its value, turns the line into
          // ARROW.
          if (head.isDefined || tail.isDefined) {
            ARROW
          } else {
            LINE
          }
        }
        coords = Array(start, end)
      } else if (annotType == INK) {
        shapeName = annotType
        coords = jsValue.extract[Array[Array[Double]]](gestureLens)
      } else if (annotType == SQUARE || annotType == CIRCLE || annotType == HIGHLIGHT || annotType == TEXT) {
        shapeName = annotType
        // The rect is a flat comma list of doubles and is passed on unchanged as the coordinates.
        coords = jsValue.extract[String](rectLens).split(",").map(_.toDouble)
      } else {
        // no specialized drawing for other annotation types,
        // just draw the rect around
        shapeName = SQUARE
        coords = jsValue.extract[String](rectLens).split(",").map(_.toDouble)
      }
      // Each call creates a new image object in doc from the placeholder bytes.
      val image = PDImageXObject.createFromByteArray(doc, noThumbnailImage, "no thumbnail possible")
      new AnnotationGraphicInfo(shapeName, coords, image, doc)
    }
  }

}
