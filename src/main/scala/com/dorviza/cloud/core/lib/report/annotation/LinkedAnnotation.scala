/*
 * Builds the Java-model linked annotation from caller metadata plus a JSON annotation payload. The
 * annotation type and colour come from the JSON, with a default colour when none is given. Graphic
 * details are then parsed using that type and the optional PDF document, and everything goes to
 * the Java constructor.
 */
package com.dorviza.cloud.core.lib.report.annotation

import java.awt.Color
import java.util
import java.util.Date
import spray.json.JsValue

import com.dorviza.cloud.core.lib.report.model.annotation.{AnnotationGraphicInfo, LinkedAnnotation => JavaLinkedAnnotation}
import spray.json.lenses.JsonLenses._
import org.apache.pdfbox.pdmodel.PDDocument

object LinkedAnnotation {

  def apply(userName: String,
            name: String,
            page: Int,
            creationdate: Date,
            date: Date,
            author: String,
            messageNumber: String,
            linkedTo: String,
            jsValue: JsValue,
            docOpt: Option[PDDocument],
            tags: Set[String]
           ): JavaLinkedAnnotation = {

    val annotType = jsValue.extract[String](Annotation.annotTypeLens)
    val color: Color = Color.decode(jsValue.extract[String](Annotation.colorOptLens).getOrElse(Annotation.defaultColor)) // Color.decode is required to parse strings like "#552299"

    val graphicInfo: Option[AnnotationGraphicInfo] = Annotation.parseGraphicInfo(docOpt, annotType, jsValue)

    // When no graphic info is parsed, null is passed. Tags are copied into a new mutable HashSet
    // rather than handing over the read-only Scala wrapper.
    new JavaLinkedAnnotation(userName, name, messageNumber, page, color, creationdate, date, author, linkedTo, graphicInfo.orNull, new util.HashSet[String](scala.collection.JavaConverters.setAsJavaSetConverter(tags).asJava))
  }

}
