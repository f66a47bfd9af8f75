package com.dorviza.cloud.utilscala.akka

import akka.http.scaladsl.model.HttpHeader
import akka.http.scaladsl.model.headers.{ModeledCustomHeader, ModeledCustomHeaderCompanion}
import akka.http.scaladsl.server.directives.HeaderMagnet

import scala.reflect.ClassTag

/** Make it easier to use the Companion within the Magnet pattern.
  * Look at the 'find' methods in the akka.http.scaladsl.server.directives.HeaderDirectives
  * e.g. mapRequestContext(ctx => ctx.withSomeHeaderExtracted()).tapply(_ => ...)  <-- as if it was a RequestContext => RequestContext .
  *
  * With the companion mixed in with an implicit value (the same one as the companion here),
  * its possible to do the following instead:
  *
  * mapRequestContext(ctx => ctx.withSomeHeaderExtracted()).tapply(value => ...)  <-- The value is handed over to the tapply method.
  *
  * @tparam H the type of the modeled header. (CRTP)
  */
abstract class MagneticHeaderCompanion[H <: ModeledCustomHeader[H] : ClassTag] extends ModeledCustomHeaderCompanion[H] {
  // Alias for the companion, so the anonymous magnet can reach the companion's lowercaseName and
  // parse instead of its own members.
  me =>

  /**
    * A HeaderMagnet which magnetizes the 'find' in akka.http.scaladsl.server.directives.HeaderDirectives for this companion
    */
  implicit val magnet = new HeaderMagnet[H] {

    override val classTag: ClassTag[H] = scala.reflect.classTag[H]
    override val runtimeClass: Class[H] = classTag.runtimeClass.asInstanceOf[Class[H]]

    override val extractPF: PartialFunction[HttpHeader, H] = {
      // Already modeled instances pass through as they are; the ClassTag makes this runtime type
      // test work despite erasure.
      case h: H => h
      // Raw headers with the same name are parsed; a value that fails to parse throws from
      // Try.get.
      case h if h.is(me.lowercaseName) => me.parse(h.value()).get
    }
  }

  /**
    * Finds the first header of this type from the provided headers if there is one
    */
  def find(headers: collection.immutable.Seq[HttpHeader]): Option[H] = headers.find(_.is(me.lowercaseName)).map(magnet.extractPF)
}
