/*
 * Jackson converter that writes a class as a JSON array of its own name and its superclass names,
 * stopping at the root or before Throwable.
 */
package com.dorviza.cloud.utilscala.io.jackson

import com.fasterxml.jackson.databind.`type`.TypeFactory
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.util.Converter
import spray.json._

class Class2JsValue extends Converter[Class[_], JsArray] {
  override def convert(clazz: Class[_]): JsArray = {
    // For example, IOException gives [java.io.IOException, java.lang.Exception], and Throwable
    // itself gives [].
    val classSeq = Stream.iterate[Class[_]](clazz)(_.getSuperclass)
      .takeWhile(x => (x ne null) && x != classOf[Throwable])
      .map(_.getName)
      .map(JsString(_))
      .to[Seq]
    JsArray(classSeq: _*)
  }
  override def getInputType(factory: TypeFactory): JavaType = factory.constructType(classOf[Class[_]])
  override def getOutputType(factory: TypeFactory): JavaType = factory.constructType(classOf[JsArray])
}
