/*
 * Turns a Swagger 2.0 or OpenAPI 3.0 JSON spec into a function that maps a request path to the
 * spec's path template, e.g. "/users/42" to "/users/{id}". SwaggerApiTranslator pulls the base
 * path and sorted path keys from the spec, and memoizes one translator per distinct (basePath,
 * paths) pair. SwaggerTranslatorTree folds those templates into an immutable tree and walks it
 * segment by segment. Tree nodes store everything as typed aspects: a Knot holds the child edges
 * and an Endpoint holds the template reached at that node.
 */
package com.dorviza.cloud.utilscala.logging

import java.util.concurrent.TimeUnit

import akka.http.scaladsl.model.Uri.Path
import com.google.common.cache.CacheBuilder
import spray.json._

import scala.annotation.tailrec
import scala.collection.IterableView
import scala.collection.immutable.{Seq, TreeSet}
import scala.concurrent.duration.DurationInt
import scala.reflect.ClassTag

object SwaggerApiTranslator {
  /**
   * Expiry (seconds, default seven days) and size (default 10000) come from JVM system properties.
   * Values are soft, so memory pressure can evict a translator and force a rebuild on the next
   * lookup.
   */
  private val cache: com.google.common.cache.LoadingCache[(String, Seq[String]), Path => Option[String]] = CacheBuilder.
    newBuilder.
    expireAfterAccess(
      Integer.getInteger("com.dorviza.cloud.utilscala.logging.swagggerapi.cache.age", 7.days.toSeconds.toInt).longValue,
      TimeUnit.SECONDS
    ).
    maximumSize(
      Integer.getInteger("com.dorviza.cloud.utilscala.logging.swagggerapi.cache.count", 10000).longValue
    ).
    softValues.
    build(
      com.google.common.cache.CacheLoader.from[(String, Seq[String]), Path => Option[String]](
        new com.google.common.base.Function[(String, Seq[String]), Path => Option[String]] {
          override def apply(endpoints: (String, Seq[String])): Path => Option[String] = endpoints2Function(endpoints)
        }
      )
    )

  /**
   * Builds a tree from the prefixed templates and returns the tree walk started at its root.
   * Templates become e.g. "/api/users", so the returned strings include the base path.
   */
  private def endpoints2Function(endpoints: (String, Seq[String])): Path => Option[String] = SwaggerTranslatorTree(Seq({
    endpoints._1 match {
      case "" => SwaggerTranslatorTree.parse(endpoints._2)
      case prefix => SwaggerTranslatorTree.parse(endpoints._2.map(prefix + _))
    }
  }))

  /**
   * @param swaggerJs The swagger 2.0 or OpenAPI 3.0 Specification
   * @return (basePath, Seq(endpoints))
   */
  private def spec2Endpoints(swaggerJs: JsValue) = swaggerJs match {
    case JsObject(topFields) =>
      // Takes the first "servers" entry whose url is a string starting with "/". Absolute URLs are
      // skipped, and the Swagger 2.0 "basePath" field is used when none qualifies.
      val basePath = topFields.get("servers").iterator.collect {
        case JsArray(elements) => elements
      }.
        flatten.
        collect {
          case JsObject(fields) if fields.isDefinedAt("url") => fields("url")
        }.collectFirst {
        case x: JsString if x.value.startsWith("/") => x
      }.
        orElse(topFields.get("basePath")) match {
        case Some(JsString(bp)) =>
          // "/" becomes "" and a trailing slash is dropped, so "/api/" + "/users" yields
          // "/api/users" and not "/api//users".
          if (bp == "/") {
            ""
          } else if (bp.endsWith("/")) {
            bp.dropRight(1)
          } else {
            bp
          }
        case _ => ""
      }
      val paths = topFields.get("paths") match {
        // Sorting through a TreeSet makes the key the same regardless of the JSON field order, so
        // equal specs share one cache entry.
        case Some(JsObject(pathsObj)) => pathsObj.keySet.to[TreeSet].to[Seq]
        case _ => Nil
      }
      (basePath, paths)
    // A spec that is not a JSON object gives an empty tree, whose translator answers None for
    // every path.
    case _ => ("", Nil)
  }

  // Public API
  def apply(swaggerJs: JsValue): (Path) => Option[String] = {
    val rawPaths = spec2Endpoints(swaggerJs)
    cache.get(rawPaths)
  }

  // Builds the translator without going through the cache
  def unmanaged(swaggerJs: JsValue): (Path) => Option[String] = {
    val rawPaths = spec2Endpoints(swaggerJs)
    endpoints2Function(rawPaths)
  }
}

object SwaggerTranslatorTree {

  trait Aspect

  /**
   * Existential over every concrete node type, so strict and parameter nodes can sit in one walk
   * frontier.
   */
  type AnyNode = Node[N] forSome {type N <: Node[N]}

  sealed trait Node[N <: Node[N] /*self referential type*/ ] {

    def hasAspect[A <: Aspect : ClassTag]: Boolean = aspect[A].isDefined

    def aspect[A <: Aspect : ClassTag]: Option[A] = {
      aspects.collectFirst({ case found: A => found })
    }

    /**
     * Applies update to the current A aspect. Where update is undefined, or returns the very same
     * Option instance, the node itself is returned unchanged. Otherwise every A is removed and the
     * result, if Some, is appended to a new node.
     */
    private[SwaggerTranslatorTree] def updateAspect[A <: Aspect : ClassTag](update: PartialFunction[Option[A], Option[A]]): N = {
      val current = aspect[A]
      val updated = update.applyOrElse[Option[A], Option[A]](current, (_: Option[A]) => current)
      if (updated.eq(current)) {
        self
      } else {
        val clazz = scala.reflect.classTag[A].runtimeClass
        val cleared = aspects.view.filterNot(clazz.isInstance(_))
        copy(cleared ++ updated)
      }
    }

    def aspects: Iterable[Aspect]

    private[SwaggerTranslatorTree] def self: N

    private[SwaggerTranslatorTree] def copy(aspects: IterableView[Aspect, Iterable[_]]): N

  }

  /**
   * Node reached through a "{...}" template segment. During lookup it can also consume any number
   * of further segments.
   */
  class ParameterNode private[SwaggerTranslatorTree](override val aspects: Seq[Aspect]) extends Node[ParameterNode] {
    private[SwaggerTranslatorTree] override def self: ParameterNode = this

    private[SwaggerTranslatorTree] override def copy(aspects: IterableView[Aspect, Iterable[_]]) = ParameterNode(aspects.to[Seq])
  }

  object ParameterNode {
    private[SwaggerTranslatorTree] def apply(aspects: Seq[Aspect] = Nil) = new ParameterNode(aspects)
  }

  class StrictNode private[SwaggerTranslatorTree](override val aspects: Seq[Aspect]) extends Node[StrictNode] {
    private[SwaggerTranslatorTree] override def self: StrictNode = this

    private[SwaggerTranslatorTree] override def copy(aspects: IterableView[Aspect, Iterable[_]]) = StrictNode(aspects.to[Seq])
  }

  object StrictNode {
    private[SwaggerTranslatorTree] def apply(aspects: Seq[Aspect] = Nil) = new StrictNode(aspects)
  }

  /**
   * Outgoing edges of a node: literal segments mapped to strict children, plus at most one
   * parameter child shared by all "{...}" segments.
   */
  case class Knot(map: collection.immutable.HashMap[String, StrictNode] = collection.immutable.HashMap.empty, paramEdge: Option[ParameterNode] = None) extends Aspect {

    /**
     * The literal match is listed before the parameter child, so in lookup a literal template wins
     * over a parameter one at the same depth.
     */
    def pathWays(segment: String): Seq[AnyNode] = {
      (Nil: Seq[AnyNode]) ++ strictEdge(segment) ++ paramEdge
    }

    def strictEdge(segment: String): Option[StrictNode] = map.get(segment)

    def setStrictEdge(segment: String, leaf: Option[StrictNode]): Knot = leaf match {
      case None => copy(map = map - segment)
      case Some(node) => copy(map = map + (segment -> node))
    }

    def setParamEdge(leaf: Option[ParameterNode]): Knot = copy(paramEdge = leaf)
  }

  case class Endpoint(endpoint: String) extends Aspect

  /**
   * Walks a frontier of candidate nodes along the path. On each segment the next frontier holds
   * the matching Knot children plus every ParameterNode already present, deduplicated. An empty
   * frontier stops with None; at path end the first Endpoint found is returned. With "/users/me"
   * and "/users/{id}", "/users/me" maps to "/users/me", and "/users/42/x" maps to "/users/{id}"
   * because the parameter node absorbs "x".
   */
  @tailrec
  def apply(pathWays: Seq[AnyNode])(path: Path): Option[String] = {
    if (pathWays.isEmpty) {
      None
    } else {
      path match {
        case Path.Empty => pathWays.view.flatMap({ _.aspect[Endpoint].map({ _.endpoint }) }).headOption
        case Path.Slash(tail) => apply(pathWays)(tail)
        case Path.Segment(head, tail) =>
          val next = (pathWays.view.flatMap({ _.aspect[Knot] }).flatMap({ _.pathWays(head) }) ++
            pathWays.view.collect({ case param: ParameterNode => param }))
            .distinct
            .to[Seq]
          apply(next)(tail)
      }
    }
  }

  /**
   * Inserts each template into one root; templates sharing a prefix share nodes.
   */
  def parse(endpoints: Seq[String]): StrictNode = {
    endpoints.foldLeft(StrictNode()) { (node, endpoint) =>
      update[StrictNode](node, Path.apply(endpoint), endpoint)
    }
  }

  private def update[T <: Node[T] : ClassTag](node: T, path: Path, endpoint: String): T = {
    path match {
      case Path.Empty =>
        // Defined only on None: when a template reaches a node that already has an endpoint, the
        // first one is kept and the node is returned unchanged.
        node.updateAspect[Endpoint]({
          case None => Some(Endpoint(endpoint))
        })
      case Path.Slash(tail) => update(node, tail, endpoint)
      case Path.Segment(head, tail) =>
        // Only a whole segment wrapped in braces counts as a parameter; "v{n}" is a literal.
        val isParam = head.startsWith("{") && head.endsWith("}")
        node.updateAspect[Knot]({
          case knotOpt =>
            // A node with no Knot yet gets an empty one; the child on the chosen edge is created
            // when absent, updated recursively and stored back.
            val startKnot = knotOpt.getOrElse(Knot())
            if (isParam) {
              val startParam = startKnot.paramEdge.getOrElse(ParameterNode())
              Some(
                startKnot.setParamEdge(Some(
                  update(startParam, tail, endpoint)
                ))
              )
            } else {
              val startStrict = startKnot.strictEdge(head).getOrElse(StrictNode())
              Some(
                startKnot.setStrictEdge(
                  head,
                  Some(update(startStrict, tail, endpoint))
                )
              )
            }
        })
    }
  }
}
