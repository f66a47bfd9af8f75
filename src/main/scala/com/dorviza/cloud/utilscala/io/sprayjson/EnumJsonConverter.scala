/*
 * Maps a Java enum to a JSON string holding its toString text, and back by constant name, using
 * the ClassTag to find the enum class.
 */
package com.dorviza.cloud.utilscala.io.sprayjson

import spray.json._

import scala.reflect._

class EnumJsonConverter[T <: java.lang.Enum[T]: ClassTag] extends RootJsonFormat[T] {
  val clazz = classTag[T].runtimeClass.asInstanceOf[Class[T]]

  override def write(obj: T): JsValue = JsString(obj.toString)

  override def read(json: JsValue): T = {
    json match {
      // An unknown name makes Enum.valueOf throw IllegalArgumentException, not a
      // DeserializationException.
      case JsString(txt) => Enum.valueOf(clazz, txt)
      case somethingElse => throw DeserializationException(s"Expected a value from enum $clazz instead of $somethingElse")
    }
  }
}
