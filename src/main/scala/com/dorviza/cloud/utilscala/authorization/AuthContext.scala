/*
 * Supplies principal contexts for authorization checks from Scala code. AuthContext.apply obtains
 * its instance through ControlInverter, with StandardAuthContext as the supplied factory.
 * ScalaPrincipalContext adds overloads that take JSON values, options, session profiles and Scala
 * collections, and each one feeds the inherited string or Java-collection overload. Implicits lets
 * Scala iterables be passed to QueryablePrincipals queries.
 */
package com.dorviza.cloud.utilscala.authorization

import akka.actor.ActorSystem
import com.dorviza.cloud.core.utiljava.authorization.v1.StandardPrincipalContext
import com.dorviza.cloud.core.utiljava.authorization.{HasQuery, PrincipalContext, PrincipalContextConstant, Principal, PrincipalQuery, QueryablePrincipals}
import com.dorviza.cloud.utilscala.akka.ControlInverter
import com.dorviza.cloud.utilscala.io.jackson.JacksonForScalaAkka
import spray.json.{JsNull, JsString, JsValue}
import spray.json.DefaultJsonProtocol._
import spray.json.lenses.JsonLenses.{richValue, strToPossiblyOptionalField}

trait AuthContext {
  def principalContext: ScalaPrincipalContext
}

object AuthContext {
  def apply()(implicit system: ActorSystem): AuthContext = ControlInverter(system).binding[AuthContext](){ new StandardAuthContext }

  /**
   * Implicits applicable within the Scala API domain
   */
  object Implicits {
    /**
     * Value class that converts Scala iterables with asJava before calling the Java query methods.
     */
    implicit class ScalaQueryablePrincipals(val qp: QueryablePrincipals) extends AnyVal {
      import scala.collection.JavaConverters._

      def hasAnyOf(query: Iterable[HasQuery[_]]): Boolean = qp.hasAnyOf(query.asJava)
      def hasAllOf(query: Iterable[HasQuery[_]]): Boolean = qp.hasAllOf(query.asJava)

      def existsAnyOf(query: Iterable[PrincipalQuery[_]]): Boolean = qp.existsAnyOf(query.asJava)
      def existsAllOf(query: Iterable[PrincipalQuery[_]]): Boolean = qp.existsAllOf(query.asJava)
    }
  }
}

private class StandardAuthContext extends AuthContext {
  /**
   * Lazy, so the standard context's matrix is read on first access rather than at construction.
   */
  override lazy val principalContext: PrincipalContextConstant with ScalaPrincipalContext =
    new PrincipalContextConstant(StandardPrincipalContext.getInstance().matrix()) with ScalaPrincipalContext {
      override def jsonContext = JacksonForScalaAkka.sharedObjectMapper
    }
}

object ScalaPrincipalContext {
  val prplLens = strToPossiblyOptionalField("prpl").?
}

trait ScalaPrincipalContext extends PrincipalContext {
  import scala.collection.JavaConverters._

  def principals(prpl: JsValue): QueryablePrincipals =
    // JsNull is treated as an empty principal string. Any other non-string value, such as a number
    // or an object, throws IllegalArgumentException.
    prpl match {
      case JsString(v) ⇒ principals(v)
      case JsNull ⇒ principals("")
      case x ⇒ throw new IllegalArgumentException(s"cannot parse $x")
    }

  def principals(prpl: Option[JsValue]): QueryablePrincipals = principals(prpl.getOrElse(JsNull))

  /**
   * A profile without a prpl field extracts as None, which maps to JsNull and so reaches the
   * empty-string case.
   */
  def principalsFromSessionProfile(profile: JsValue): QueryablePrincipals = principals(profile.extract[JsValue](ScalaPrincipalContext.prplLens))

  def principals(prpl: Iterable[Principal[_]]): QueryablePrincipals = principals(prpl.asJava)
}
