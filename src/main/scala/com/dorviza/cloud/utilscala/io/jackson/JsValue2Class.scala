/*
 * Jackson converter that turns a JSON array of class names, in the form Class2JsValue writes, back
 * into a Class through a shared cache.
 */
package com.dorviza.cloud.utilscala.io.jackson

import java.util.concurrent.TimeUnit

import com.fasterxml.jackson.databind.`type`.TypeFactory
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.util.Converter
import com.google.common.cache.{CacheBuilder, CacheLoader}
import spray.json._

import scala.util.Try

class JsValue2Class extends Converter[JsArray, Class[_]] {
  override def convert(jsValue: JsArray): Class[_] = JsValue2Class.lookupCache.get(jsValue)
  override def getInputType(factory: TypeFactory): JavaType = factory.constructType(classOf[JsArray])
  override def getOutputType(factory: TypeFactory): JavaType = factory.constructType(classOf[Class[_]])
}

object JsValue2Class {
  /**
   * The loader returns the first name that Class.forName can load, so an unknown subclass falls
   * back to a loadable superclass. If no name loads, next() throws and the cache get fails. Weak
   * values let an entry go once its Class is no longer referenced.
   */
  private val lookupCache = CacheBuilder.newBuilder()
    .expireAfterAccess(4, TimeUnit.DAYS).maximumSize(10000).weakValues()
    .build[JsArray, Class[_]](CacheLoader.from((jar: JsArray) => jar.elements.iterator.map(jsString =>jsString.asInstanceOf[JsString].value)
      .map(name => Try(Class.forName(name)))
      .filter(_.isSuccess).map(_.get).next() // first class name that can be loaded
    ))
}
