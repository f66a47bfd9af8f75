package com.dorviza.cloud.utilscala
package akka

import java.net.InetAddress
import java.nio.charset.StandardCharsets

import scala.concurrent.Future
import scala.util.Try

import com.dorviza.cloud.core.utiljava.core.http.HeaderConstants
import com.dorviza.cloud.core.utiljava.service.api.APIResultCode
import com.dorviza.cloud.core.utiljava.service.api.APIResultCodeDef
import com.dorviza.cloud.utilscala.io.jackson.JacksonForScalaAkka
import com.dorviza.cloud.utilscala.proxy.AuthHeaders

import org.slf4j.LoggerFactory
import org.slf4j.MDC

import _root_.akka.http.scaladsl.marshalling.Marshaller
import _root_.akka.http.scaladsl.marshalling.Marshalling
import _root_.akka.http.scaladsl.marshalling.ToResponseMarshallable
import _root_.akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport._
import _root_.akka.http.scaladsl.model.ContentTypes
import _root_.akka.http.scaladsl.model.HttpEntity
import _root_.akka.http.scaladsl.model.HttpMethods
import _root_.akka.http.scaladsl.model.HttpRequest
import _root_.akka.http.scaladsl.model.HttpResponse
import _root_.akka.http.scaladsl.model.MediaTypes
import _root_.akka.http.scaladsl.model.StatusCode
import _root_.akka.http.scaladsl.model.StatusCodes
import _root_.akka.http.scaladsl.model.Uri
import _root_.akka.http.scaladsl.model.headers._
import _root_.akka.http.scaladsl.model.ws.UpgradeToWebSocket
import _root_.akka.http.scaladsl.server.Directive
import _root_.akka.http.scaladsl.server.Directive0
import _root_.akka.http.scaladsl.server.Directive1
import _root_.akka.http.scaladsl.server.Directives._
import _root_.akka.http.scaladsl.server.Route
import _root_.akka.http.scaladsl.server.RouteResult.route2HandlerFlow
import _root_.akka.http.scaladsl.server.StandardRoute
import _root_.akka.http.scaladsl.server.directives.HeaderMagnet
import _root_.akka.http.scaladsl.unmarshalling.FromRequestUnmarshaller
import _root_.akka.http.scaladsl.unmarshalling.Unmarshaller
import _root_.akka.http.scaladsl.unmarshalling.Unmarshaller._
import spray.json.DefaultJsonProtocol._
import spray.json._

private class AdvancedDirectives

object AdvancedDirectives {
  /**
   * The private class above only gives the logger its name.
   */
  private val log = LoggerFactory.getLogger(classOf[AdvancedDirectives])

  /**
    * Directive that will trigger `pass` only if the host extracted by [[extractDeepHost]] passes
    * the filtering predicate
    * @param predicate function to validate the host is correct
    */
  def deepHost(predicate: String => Boolean): Directive0 =
    Directive { inner =>
      extractDeepHost { host =>
        // Only the host name is tested; the port is ignored.
        if (predicate(host._1))
          inner(())
        else
          reject
      }
    }

  /**
    * Directive that extracts the host and optional port from the request's absolute URI,
    * or from the [[Host]] header if the URI has no authority. Rejects if neither is present.
    */
  def extractDeepHost: Directive1[(String, Option[Int])] =
    Directive { inner =>
      extractRequest { req =>
        import req._
        val auth = uri.authority
        if (auth.isEmpty) {
          // No explicit authority in URI, try looking for a Host header:
          optionalHeaderValueByType(Magnets.HostHeader) {
            case Some(host) =>
              // Akka uses port 0 for "no port given", which maps to None here.
              inner(Tuple1((host.host.address, if (host.port == 0) None else Some(host.port))))
            case None =>
              reject
          }
        } else {
          // The Host header is ignored when the URI carries an authority.
          inner(Tuple1((auth.host.address, if (auth.port == 0) None else Some(auth.port))))
        }
      }
    }

  /**
    * Extracts the Uri base, which can be then used to build absolute Uris to various resources behind the same
    * "base" Uri. For example, for requests which formed a Uri of `http://example.com:1234/page/a/b/c` the
    * extracted Uri will be `http://example.com:1234/`.
    *
    * This directive respects [[X-Forwarded-Proto]], [[X-Forwarded-Host]] and [[X-Forwarded-Port]] headers,
    * if such are present.
    */
  def extractDeepBase: Directive1[Uri] = extractDeepBaseXHost(true)

  /** Like [[extractDeepBase]], but ignores [[X-Forwarded-Host]]. */
  def extractDeepBaseNoXHost: Directive1[Uri] = extractDeepBaseXHost(false)

  /**
   * Lowercased because HttpHeader.is compares against a lowercase name.
   */
  private val XFORWARDEDPORT = "X-Forwarded-Port".toLowerCase

  private def extractDeepBaseXHost(allowXHost: Boolean): Directive1[Uri] =
    Directive { inner =>
      extractRequest { req =>
        val schemeO: Option[String] = {
          req.headers
            .collectFirst { case `X-Forwarded-Proto`(proto) => proto }
            .orElse {
              val _scheme = req.uri.scheme
              if (_scheme.isEmpty) None
              else Some(_scheme)
            }
        }
        // A non-numeric X-Forwarded-Port is ignored.
        val portO: Option[Int] = req.headers.collectFirst { case x if x.is(XFORWARDEDPORT) => Try(x.value().toInt).toOption }.flatten
        val hostO: Option[Uri.Host] =
          if (allowXHost) req.headers.collectFirst { case `X-Forwarded-Host`(host) => host }
          else None
        val hostHeaderO: Option[Host] =
          // The Host header is only consulted when X-Forwarded-Host and X-Forwarded-Port do not
          // both supply the authority.
          if (hostO.isDefined && portO.isDefined) None
          else req.headers.collectFirst { case h: Host => h }

        val authO: Option[Uri.Authority] = {
          if (hostO.isEmpty && hostHeaderO.isEmpty) {
            val _auth = req.uri.authority
            if (_auth.isEmpty) None
            else Some(_auth)
          } else {
            (hostO, portO, hostHeaderO) match {
              case (Some(host), None | Some(0), _)                => Some(Uri.Authority(host))
              case (Some(host), Some(port), _)                    => Some(Uri.Authority(host, port))
              case (None, None | Some(0), Some(Host(host, 0)))    => Some(Uri.Authority(host))
              case (None, None | Some(0), Some(Host(host, port))) => Some(Uri.Authority(host, port))
              case (None, Some(port), Some(Host(host, _)))        => Some(Uri.Authority(host, port))
            }
          }
        }

        val uri = (schemeO, authO) match {
          case (Some(scheme), Some(auth)) => Uri./.copy(scheme = scheme, authority = auth.normalizedFor(scheme))
          // With no scheme the result is scheme-relative, e.g. "//host:8080/".
          case (None, Some(auth))         => Uri./.copy(authority = auth)
          // Without any authority, only the relative root "/" is returned.
          case (_, None)                  => Uri./
        }

        inner(Tuple1(uri))
      }
    }

  /**
    * Extract auth headers from the request, completing with `403 Forbidden` if there are none.
    * @see AuthHeaders.apply()
    */
  val extractAuthHeaders: Directive1[AuthHeaders] =
    Directive[Tuple1[AuthHeaders]] { inner =>
      extractRequest { req =>
        val out: AuthHeaders = AuthHeaders(req)
        // An empty set of auth headers completes with 403 instead of rejecting, so no other route
        // is tried. The log line runs only when this branch completes.
        if (out.headers.isEmpty) {
          complete {
            log.error("request made wihtout EskoCloud-Auth headers, this should not happen")
            StatusCodes.Forbidden
          }
        } else {
          inner(Tuple1(out))
        }
      }
    }

  /** Extracts the unmarshalled request entity, or `None` if the request entity is empty. */
  def optionalEntity[T](mar: FromRequestUnmarshaller[T]): Directive1[Option[T]] =
    Directive[Tuple1[Option[T]]] { inner =>
      // Exactly one of the two alternatives passes. An entity that fails to unmarshal leads to a
      // rejection rather than None.
      requestEntityEmpty(inner(Tuple1(None))) ~
      requestEntityPresent(entity(mar) { t =>
        inner(Tuple1(Some(t)))
      })
    }

  /**
    * Issue a 307 temporary redirect.
    */
  def temporaryRedirect(uri: Uri): Route = redirect(uri, StatusCodes.TemporaryRedirect)

  implicit val _VERSION_FORMAT = jsonFormat3(Version)
  def version(c: Class[_]): Route = {
    // Computed once when the route is built, not on each request.
    val VERSION = J8Util.version(c)
    (path("version.json") & get) {
      complete {
        VERSION
      }
    }
  }

  implicit val bigIntToString: Marshaller[BigInt, String] =
    Marshaller { implicit ec => bi: BigInt =>
      Future.fromTry(Try(List(Marshalling.Opaque(() => bi.toString))))
    }

  implicit val stringToBigInt: Unmarshaller[String, BigInt] =
    Unmarshaller[String, BigInt] { implicit ec => s: String =>
      // Non-numeric input such as "12x" makes BigInt throw, giving a failed future and so an
      // unmarshalling failure.
      Future.fromTry(Try(BigInt(s)))
    }

  /**
    * Determine whether this request was performed by an interactive web browser window (or tab), by
    * examining `Accept:` header, and `method`.
    *
    * Checks whether one of the media ranges the browser can accept is `text/html` or `application/xhtml+xml`.
    */
  def isWindowContext(req: HttpRequest): Boolean =
    (req.method == HttpMethods.GET || req.method == HttpMethods.POST) &&
      req.header[Accept].iterator.flatMap(_.mediaRanges).toVector.exists { mr =>
        !mr.isWildcard && (
          mr.matches(MediaTypes.`text/html`) || mr.matches(MediaTypes.`application/xhtml+xml`)
        )
      }

  /**
    * Like [[isWindowContext]], but only for GET requests, i.e. a page load inside a window or tab.
    */
  def isPageLoadReq(req: HttpRequest): Boolean =
    (req.method == HttpMethods.GET &&
    isWindowContext(req))

  val isPageLoad: Directive0 = extractRequest
    .flatMap { req =>
      if (isPageLoadReq(req))
        pass
      else
        reject
    }

  def remoteIP(req: HttpRequest): Option[InetAddress] =
    // The first X-Forwarded-For entry is preferred over the socket address. toOption yields None
    // for an unknown address.
    req.header[`X-Forwarded-For`].map(_.addresses.head).orElse(req.header[`Remote-Address`].map(_.address)).flatMap(_.toOption)

  val extractRemoteIP: Directive1[Option[InetAddress]] = extractRequest.map(req => remoteIP(req))
  val extractRemoteIPStr: Directive1[Option[String]] = extractRemoteIP.map(_.map(_.getHostAddress))

  /**
   * Alphanumeric words separated by single whitespace characters, with no leading or trailing
   * space. "ab12 cd" passes, but "a-b" and "ab  cd" fail.
   */
  private val reqIdSafetyPattern = """\p{Alnum}+(?:\s\p{Alnum}+)*""".r

  /** Returns either the given request id unchanged, or None if it is absent or does not match the pattern. */
  @inline private def checkReqId(origin: String): Option[String] => Option[String] = {
    case None => None
    // An extractor with no groups only matches when the whole string matches the pattern.
    case s @ Some(reqIdSafetyPattern()) => s
    case Some(bad) =>
      log.warn("req id from {} {} did not match restrictions", List(origin, bad): _*)
      None
  }

  /** Jackson-backed writer for the heterogeneous `args` of an API result. */
  private implicit val _seqJsonWriter: JsonWriter[Seq[Any]] = JacksonForScalaAkka.jacksonFormat[Seq[Any]]()

  /**
    * Prepare an apiResult message (same format as returned by the [[apiResult]] Directive),
    * which can be later sent to user using a WebSocket or other means.
    * @param result an [[APIStatusOrCode]] instance. Typically a [[StatusCode]], or an [[APIResultCodeDef]].
    * @param msg the message to send, returned in the field called "message".
    * @param args arguments that will be serialized and sent to client, in the field called "args".
    * @param data to be returned in the field called "data", must be a [[JsObject]].
    * @param mergeData data to be returned inside the message top-level, e.g. if you pass in a [[JsObject]]
    *                  with a single field "foo", the JSON result would contain the field "foo" at top-level.
    * @param req the HTTP request which we are responding to (can we skipped if you provide `reqId` instead).
    *            Its request ID header is returned in the field called "req".
    * @param reqId the request ID (can be used instead of `req`, if you already extracted it, or have it cached).
    */
  def apiResultTemplate(result: APIStatusOrCode,
                        msg: String = null,
                        args: Seq[Any] = null,
                        data: JsValue = null,
                        mergeData: JsValue = null,
                        reqId: String = null,
                        req: HttpRequest = null): JsValue = {
    val statusPair = ("status" -> result.status.intValue().toJson)
    val codePair = result.code.map(c => ("code" -> c.toString.toJson))
    val msgPair = Option(msg).map(("message" -> _.toJson))
    val reqPair: Option[(String, JsValue)] =
      // Sources are tried in order: the reqId parameter, then the request header, then the MDC.
      // Each is validated on its own, so an invalid one falls through to the next.
      checkReqId("parameter")(Option(reqId))
        .orElse {
          Option(req).flatMap { r =>
            checkReqId("request")(r.headers
              .find(_.is(HeaderConstants.REQID_LOW))
              .map(_.value()))
          }
        }
        .orElse {
          checkReqId("MDC")(Option(MDC.get("EskoCloud-Auth-ReqId")))
        }
        .map(id => ("req" -> id.toJson))
    val argsPair =
      Option(args).flatMap { a =>
        // Serializing through Jackson can throw. The args field is then dropped and the rest of
        // the result is still built.
        try {
          Some((
            "args" -> a.toJson
          ))
        } catch {
          case e: Exception =>
            log.error("failed to serialize args for error {}", List[AnyRef](result.code, e): _*)
            None
        }
      }
    val dataPair: Option[(String, JsObject)] = Option(data).flatMap {
      case o: JsObject =>
        Some("data" -> o)
      case other =>
        log.error("data should be a JS object, got {}", other)
        None
    }
    val mergeDataPairs: Seq[(String, JsValue)] = Option(mergeData)
      .iterator flatMap {
        case JsObject(fields) => fields.iterator
        case other =>
          log.error("mergeData should be a JS object, got {}", other)
          Vector.empty
      } toVector
    // JsObject builds a map where later keys win, so status, code, message, req, args and data
    // override same-named fields from mergeData.
    val json = JsObject(mergeDataPairs ++ Vector(statusPair) ++ codePair ++ msgPair ++ reqPair ++ argsPair ++ dataPair: _*)
    json
  }

  /**
    * Build the HTTP response for an API result, choosing the entity type from the request's `Accept` header.
    * See [[apiResultTemplate]] docs for details on the parameters.
    */
  def apiResult(result: APIStatusOrCode,
                msg: String = null,
                args: Seq[Any] = null,
                data: JsValue = null,
                mergeData: JsValue = null,
                reqId: String = null,
                req: HttpRequest = null,
                pretty: java.lang.Boolean = null): HttpResponse = {
    lazy val json: JsValue = apiResultTemplate(
      result = result,
      msg = msg,
      args = args,
      data = data,
      mergeData = mergeData,
      reqId = reqId,
      req = req
    )
    val reqO = Option(req)
    // These stay lazy: they are forced only inside the match, so the Accept branch that yields an
    // empty entity never serializes anything.
    lazy val realPretty: Boolean = Option(pretty).map(_.booleanValue).orElse(reqO.map(isWindowContext)).getOrElse(false)
    lazy val jsonString: String = if (realPretty) json.prettyPrint else json.compactPrint

    val ent = reqO.flatMap(_.header[Accept]) match { // could use .acceptedResponseContentType
      case Some(accept) if accept.mediaRanges.exists(_.matches(MediaTypes.`application/json`)) =>
        HttpEntity(
          ContentTypes.`application/json`,
          jsonString
        )
      case Some(accept) if accept.mediaRanges.exists(_.matches(MediaTypes.`application/cbor`)) =>
        HttpEntity(
          JacksonForScalaAkka.cborContentType,
          JacksonForScalaAkka.toCbor(json)
        )
      case Some(accept) if accept.mediaRanges.exists(_.matches(MediaTypes.`text/plain`)) =>
        HttpEntity(
          ContentTypes.`text/plain(UTF-8)`,
          jsonString
        )
      case Some(accept) if accept.mediaRanges.exists(_.matches(MediaTypes.`application/octet-stream`)) =>
        HttpEntity(
          ContentTypes.`application/octet-stream`,
          jsonString.getBytes(StandardCharsets.UTF_8)
        )
      case None =>
        HttpEntity(
          ContentTypes.`application/json`,
          jsonString
        )
      // Accept is present but names none of the four types, so the body is empty while the status
      // and API code header are still set.
      case _ =>
        HttpEntity.Empty
    }
    HttpResponse(
      status = result.status,
      entity = ent,
      headers = result.code.map { rc =>
        RawHeader("EskoCloud-API-Code", rc.toString)
      }.toVector
    )
  }

  /** Sets the status and the API code header of `resp` to those of `result`, if they differ. */
  def apiMetaResponse(result: APIStatusOrCode, resp: HttpResponse): HttpResponse = {
    val needHeaderUpdates =
      result.code match {
        // With no code in the result, any existing API code header must be removed.
        case None     => resp.headers.exists(_.is(HeaderConstants.CLOUD_API_CODE_LOW))
        case Some(rc) => !resp.headers.exists(h => h.is(HeaderConstants.CLOUD_API_CODE_LOW) && h.value() == rc.toString)
      }
    // When the status and header already agree, the same response instance is returned.
    if (resp.status != result.status || needHeaderUpdates) {
      val updatedHeaders = if (needHeaderUpdates) {
        // Every existing API code header is dropped before the current one, if any, is added, so
        // at most one remains.
        resp.headers.filter(_.isNot(HeaderConstants.CLOUD_API_CODE_LOW)) ++ result.code.map { rc =>
          RawHeader("EskoCloud-API-Code", rc.toString)
        }
      } else {
        resp.headers
      }
      resp.copy(
        status = result.status,
        headers = updatedHeaders
      )
    } else {
      resp
    }
  }

  /** Applies [[apiMetaResponse]] to the response of the inner route. */
  def apiMetaResult(result: APIStatusOrCode): Directive0 = mapResponse(apiMetaResponse(result, _))

  /**
    * Complete the request with the given API status or code. See [[apiResultTemplate]] docs for details.
    */
  def apiComplete(result: => APIStatusOrCode,
                  msg: => String = null,
                  args: => Seq[Any] = null,
                  data: => JsValue = null,
                  mergeData: => JsValue = null,
                  reqId: => String = null): StandardRoute = StandardRoute {
    // The by-name arguments are evaluated here, once per request, not when the route is built.
    extractRequest { req: HttpRequest =>
      complete {
        ToResponseMarshallable {
          apiResult(
            result = result,
            msg = msg,
            args = args,
            data = data,
            mergeData = mergeData,
            reqId = reqId,
            req = req
          )
        }
      }
    }
  }
}

/**
  * Things that we can complete the request with, on a server-to-user API layer.
  * Either a simple [[StatusCode]] (usually error code), or a more complex [[APIResultCodeDef]].
  *
  * @see AdvancedDirectives.apiMetaResult
  * @see [[APIStatus]]
  * @see [[APICode]]
  */
sealed trait APIStatusOrCode {
  def status: StatusCode
  def code: Option[APIResultCode]
}

case class APIStatus(status: StatusCode) extends APIStatusOrCode {
  def code: Option[APIResultCode] = None
}

case class APICode(codeDef: APIResultCodeDef) extends APIStatusOrCode {
  /**
   * A status missing from Akka's registry becomes a custom status whose reason is the result code.
   */
  override val status: StatusCode = StatusCodes.getForKey(codeDef.getStatus).getOrElse(StatusCodes.custom(codeDef.getStatus, codeDef.getResultCode.toString))
  override val code = Some(codeDef.getResultCode)
}

object APIStatusOrCode {
  /** [[StatusCode]]s can be automatically converted to [[APIStatus]] (instance of [[APIStatusOrCode]]) */
  implicit def wrapStatusCode(status: StatusCode): APIStatus = APIStatus(status)
  implicit def wrapResultCodeDef(code: APIResultCodeDef): APICode = APICode(code)
}

object Magnets {
  /**
   * Magnet for reading the Host header with optionalHeaderValueByType.
   */
  val HostHeader: HeaderMagnet[Host] = HeaderMagnet.fromUnitNormalHeader(())
  val UpgradeToWebSocketHeader: HeaderMagnet[UpgradeToWebSocket] = HeaderMagnet.fromUnitNormalHeader(())
}
