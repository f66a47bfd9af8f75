package com.dorviza.cloud.utilscala.authorization

import com.dorviza.cloud.core.utiljava.authorization.{Binding, Scope, ScopeSpec}
import org.slf4j.LoggerFactory

/**
 * Scala API representation of a {@see Scope}
 */
object ScalaScopeSpec {
  private val eskoLog = LoggerFactory.getLogger(getClass)

	/**
	 * extractor allowing use in match statements
	 * return type is Option[Set[Binding]] due to Java API
	 * returning an empty set for some scope which cannot be converted
	 * into a ScopeSpec.
	 */
	def unapply(s: Scope): Option[Set[Binding]] = {
		import scala.collection.JavaConverters._
		// Always returns Some, so this extractor never fails to match; a non-ScopeSpec scope
		// matches with no bindings and only logs a warning.
		if (s.isInstanceOf[ScopeSpec]) {
			Some(s.asInstanceOf[ScopeSpec].bindings.asScala.toSet)
		} else {
			eskoLog.warn("unknown scope: {}", s)
			Some(Set.empty[Binding])
		}
	}
}
