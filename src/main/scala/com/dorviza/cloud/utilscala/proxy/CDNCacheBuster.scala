package com.dorviza.cloud.utilscala.proxy

import akka.http.scaladsl.model.{ContentType, ContentTypes, HttpEntity, StatusCodes}
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.{Directive, Directive1, Route}
import com.dorviza.cloud.core.utiljava.core.http.CDNTools
import com.dorviza.cloud.utilscala.J8Util
import com.dorviza.cloud.utilscala.akka.AdvancedDirectives
import com.dorviza.cloud.utilscala.proxy.CDNCacheBuster._
import org.apache.velocity.VelocityContext

import scala.compat.java8.OptionConverters._

object CDNCacheBuster {
  lazy val CDN: Option[String] = CDNTools.CDN.asScala
  val CB = "_cb"

  def apply(c: Class[_]): CDNCacheBuster = new CDNCacheBuster(CDN, J8Util.version(c).rev)
}

class CDNCacheBuster(cdn: Option[String], BUST: String) {

  /**
   * With BUST "abc123" this is "/_cb/abc123".
   */
  val cbPath = s"/$CB/$BUST"

  import AdvancedDirectives._

  /**
   * Under the cache busting prefix, passes only when the path carries
   * the current buster; any other buster, or none, completes with 404.
   */
  val busted: Directive[Unit] = {
    // Requests not under /_cb are rejected here, leaving them to other routes.
    pathPrefix(CB) /* only this mapping requires cache busting */ tflatMap { _ =>
      (pathPrefix(Segment) flatMap {
          case `BUST` ⇒
            // this is valid busted resource
            pass

          // The inner route is replaced, so a stale buster answers 404 instead of serving content.
          case _ ⇒
            // wrong path, wrong buster, 404 them
            mapInnerRoute { _ => // ignore other inner route, it is unreachable
              complete(StatusCodes.NotFound)
            }
          }) |
        (pathEnd tflatMap { _ =>
          // 404 here too
          mapInnerRoute { _ => // ignore other inner route, it is unreachable
            // "/_cb" with no buster segment also gets 404.
            complete(StatusCodes.NotFound)
          }
        })
    }
  }

  val obtainBuster: Directive1[String] = {
    cdn match {
      /* when CDN is not available, fake it under /static path */
      case None =>
        // Without a CDN the path is relative, e.g. "/static/_cb/abc123".
        provide(s"/static$cbPath")

      case Some(base) =>
        extractDeepHost tmap { case Tuple1((host,_)) =>
          val service = host.split("[.]")(0)
          s"$base/$service$cbPath"
        }
    }
  }

  def bust(template: VelocityContext => String,
           contentType: ContentType.NonBinary = ContentTypes.`text/html(UTF-8)`): Route = {

    obtainBuster { sp =>
      complete {
        val vc = new VelocityContext()
        vc.put("staticPath",sp)
        val render = template(vc)
        HttpEntity(contentType,render)
      }
    }
  }
}
