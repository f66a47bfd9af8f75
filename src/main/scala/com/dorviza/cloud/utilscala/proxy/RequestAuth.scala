/*
 * Supplies Akka HTTP directives that resolve a RequestAuth for the current request by asking the
 * proxy service with the request's auth headers. The result is cached on the request as a
 * synthetic header that is never rendered, so inner routes reuse it without another proxy call.
 * fetchRequestAuth builds on fetchOptionalRequestAuth and answers 403 when no auth comes back.
 * RequestAuth also exposes per-user OAuth callbacks, prepared lazily for URI matching.
 */
package com.dorviza.cloud.utilscala.proxy

import org.slf4j.LoggerFactory
import spray.json.JsValue
import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.model.Uri
import akka.http.scaladsl.model.HttpRequest
import akka.http.scaladsl.model.headers.CustomHeader
import akka.http.scaladsl.server.Directive1
import akka.http.scaladsl.server.Directives
import akka.stream.ActorMaterializer

import com.dorviza.cloud.core.utiljava.authorization.Principal
import com.dorviza.cloud.core.utiljava.authorization.QueryablePrincipals
import com.dorviza.cloud.core.utiljava.service.proxy.ProxyService
import com.dorviza.cloud.utilscala.proxy.OAuthProxyUtil._

object RequestAuth {

  private val eskoLog = LoggerFactory.getLogger(RequestAuth.getClass)

  def fetchRequestAuth: Directive1[RequestAuth] = {

    fetchOptionalRequestAuth flatMap {
      case Some(ra) => Directives.provide(ra)
      case None =>
        eskoLog.info("blocking request due to lack of session profile")
        // Completes the request outright rather than rejecting it, so the route ends here.
        Directives.complete(StatusCodes.Forbidden)
    }
  }

  def fetchOptionalRequestAuth: Directive1[Option[RequestAuth]] = {

    Directives.extractRequestContext.flatMap { ctx =>
      implicit val mat = ctx.materializer
      implicit val system = mat.asInstanceOf[ActorMaterializer].system

      // a previously fetched auth travels along the request as a synthetic header
      ctx.request.header[RequestAuthBearer] match {
        // A cached None is also reused, so a lookup that found nothing is not repeated.
        case Some(rab) => Directives.provide(rab.requestAuthO)
        case None =>
          val proxyCaller = Caller().bindService(ProxyService.SERVICE)

          Directives.onSuccess(ProxyApiClient(proxyCaller).fetchRequestAuth(AuthHeaders(ctx.request))) flatMap { rao =>
            // The bearer header is added only for inner routes, so nested uses of these directives
            // take the cached branch above.
            Directives.mapRequest { (r: HttpRequest) => r.addHeader(RequestAuthBearer(rao)) } tflatMap { _ =>
              Directives.provide(rao)
            }
          }
      }

    }
  }

}

case class RequestAuthBearer(requestAuthO: Option[RequestAuth]) extends CustomHeader {
  /**
   * Neither flag renders the header, so the cached auth stays in-process and never goes on the
   * wire.
   */
  override val renderInRequests = false
  override val renderInResponses = false

  override val name = RequestAuthBearer.lowercaseName
  override val lowercaseName = RequestAuthBearer.lowercaseName

  override def value(): String = requestAuthO.toString
}

object RequestAuthBearer {
  val name = "Esko-Synthetic-Request-Auth"
  val lowercaseName = name.toLowerCase
}

/**
 * encapsulates information that only pertains to a request that is authenticated on behalf of someone.
 * in contrast, a machine-to-machine request is always the same for a given endpoint (at least its authorization) and
 * does not really warrant carrying around the info in RequestAuth.
 */
case class RequestAuth(
    executor: Principal[_],
    principals: QueryablePrincipals,
    idPrincipals: QueryablePrincipals,
    sessionProfile: JsValue,
    auth: AuthHeaders
) extends Serializable {

  object oauth {
    /**
     * Computed once per RequestAuth on first use; each entry keeps its key beside the parsed Uri
     * and its value, the shape bestMatchSelector is given.
     */
    private lazy val _callbacks = bestMatchPrepare(oauthCallbacks(RequestAuth.this).map {
      case (k, v) => (k, (Uri(k), v))
    })

    /**
     * Returns only the parsed Uris, dropping keys and values.
     */
    def callbacks = _callbacks.map(_._2._1)

    def bestMatchCallback(uri: Uri) = bestMatchSelector(uri, _callbacks)
  }

}
