/*
 * Adds typed proxy-service calls to a ServiceCaller. Profile and prpl documents are fetched with
 * GET requests, node targeting and validation are sent as POST requests, and every request carries
 * the caller's auth headers. fetchRequestAuth runs two of the GET fetches and passes both JSON
 * documents to parseRequestAuth in the companion, which builds a RequestAuth. The JSON formats
 * defined in the package object are implicit, so they serialise the request bodies. A response
 * whose body goes unread has its entity discarded, which frees the connection.
 */
package com.dorviza.cloud.utilscala

import _root_.akka.actor.ActorSystem
import _root_.akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport._
import _root_.akka.http.scaladsl.model._
import _root_.akka.http.scaladsl.unmarshalling.Unmarshal
import _root_.akka.http.scaladsl.util.FastFuture
import _root_.akka.stream.Materializer
import com.dorviza.cloud.core.utiljava.authorization.Principal
import com.dorviza.cloud.core.utiljava.service.proxy.ProxyService.Paths
import com.dorviza.cloud.core.utiljava.service.proxy.{NodeTargetScaling, ProxyService}
import com.dorviza.cloud.utilscala.authorization.{AuthContext, ScalaPrincipalContext}
import com.dorviza.cloud.utilscala.proxy.AuthHeaders
import com.dorviza.cloud.utilscala.io.sprayjson.EnumJsonConverter
import spray.json._
import _root_.akka.http.scaladsl.marshalling.Marshal
import com.dorviza.cloud.utilscala.proxy.TargetPathHeader
import scala.concurrent.duration._

import scala.collection.immutable.Seq
import scala.concurrent.{ExecutionContext, Future}

package proxy {

  trait NodeTargetingPackageApi {
    def path: String
    def payload: Option[JsValue]
  }

  case class NodeTargetingPackage(path: String, payload: Option[JsValue]) extends NodeTargetingPackageApi

  /**
   * The callers fill exactly one of paths or payloads. validity is in milliseconds, with -1
   * meaning no expiry. The class is private, so only this package can build it.
   */
  private case class NodeTargetingRequest(key: String, paths: Option[Seq[String]], payloads: Option[Seq[NodeTargetingPackage]], validity: Option[Long], scaling: Option[NodeTargetScaling])

}

package object proxy {
  import spray.json.DefaultJsonProtocol._

  /**
   * Each base path is resolved once, when the package object is initialised, and is then reused by
   * every call.
   */
  private val profilePath = Paths.CURRENT_SESSION_PROFILE.basePath()
  private val prplPath = Paths.CURRENT_SESSION_PRPL.basePath()
  private val idProfilePath = Paths.CURRENT_ID_PROFILE.basePath()
  private val idPrplPath = Paths.CURRENT_ID_PRPL.basePath()
  private val targetPath = Paths.NODE_TARGETING.basePath()
  private val validatePath = Paths.NODE_TARGETING.safePath("validate")

  /**
   * With the default jsonFormatN formats, a None field is left out of the JSON rather than written
   * as null.
   */
  implicit private val _nodeTargetScalingProto = new EnumJsonConverter[NodeTargetScaling]
  implicit val _nodeTargetPackageProto = jsonFormat2(NodeTargetingPackage.apply)
  implicit private val _nodeTargetRequestProto = jsonFormat5(NodeTargetingRequest.apply)

  /**
    * A wrapper around the [[ProxyService]] for idiomatic Scala use and type-safety.
    */
  implicit class ProxyApiClient(val proxyCaller: ServiceCaller) extends AnyVal {

    /**
     * A 200 response yields Some with the parsed body, a 404 yields None, and any other status
     * fails the future. Discarding the entity on those two branches drains the response so its
     * connection can be reused.
     */
    private def fetch(uri: String, auth: AuthHeaders)(implicit exec: ExecutionContext, mat: Materializer): Future[Option[JsValue]] = {
      val get = HttpRequest(uri = Uri(uri), headers = auth.headers)
      proxyCaller.call(get).flatMap { resp =>
        if (resp.status == StatusCodes.OK) {
          Unmarshal(resp.entity).to[JsValue].map(Some.apply)
        } else if (resp.status == StatusCodes.NotFound) {
          resp.discardEntityBytes()
          FastFuture.successful(None)
        } else {
          resp.discardEntityBytes()
          FastFuture.failed(new IllegalStateException("unexpected session fetch result"))
        }
      }
    }

    def fetchSessionProfile(auth: AuthHeaders)(implicit exec: ExecutionContext, mat: Materializer): Future[Option[JsValue]] =
      fetch(profilePath, auth)
    def fetchSessionPrpl(auth: AuthHeaders)(implicit exec: ExecutionContext, mat: Materializer): Future[Option[JsValue]] =
      fetch(prplPath, auth)
    def fetchIdProfile(auth: AuthHeaders)(implicit exec: ExecutionContext, mat: Materializer): Future[Option[JsValue]] =
      fetch(idProfilePath, auth)
    def fetchIdPrpl(auth: AuthHeaders)(implicit exec: ExecutionContext, mat: Materializer): Future[Option[JsValue]] =
      fetch(idPrplPath, auth)

    /**
     * Returns Future[Option[RequestAuth]]. Both fetches are created before zip waits on them, so
     * they run concurrently on the system dispatcher. Unsigned headers return None without any
     * request.
     */
    def fetchRequestAuth(auth: AuthHeaders)(implicit system: ActorSystem, mat: Materializer) = {
      if (auth.isSigned) {
        fetchSessionProfile(auth)(system.dispatcher, mat)
            .zip(fetchIdPrpl(auth)(system.dispatcher, mat))
            .map({
              case (sProf, idPrpl) =>
                // Zipping the two Options yields a pair only when both are present. For example,
                // Some(profile) with None gives an empty result, headOption turns that into None,
                // and no RequestAuth is built.
                sProf.zip(idPrpl).headOption
            }) (system.dispatcher).map(_.map({
              case (sProf, idPrpl) =>
                ProxyApiClient.parseRequestAuth(sProf, idPrpl, auth, AuthContext()(system).principalContext)
            }))(system.dispatcher)
      } else {
        FastFuture.successful(None)
      }
    }

    /**
     * The set of paths is sent as a vector in the set's iteration order. For the validity,
     * 30.seconds is sent as 30000, Duration.Inf as -1, and None omits the field.
     */
    def fetchTargeted(auth: AuthHeaders, key: String, paths: Set[String], validity: Option[Duration] = None, scaling: Option[NodeTargetScaling] = None)
                     (implicit exec: ExecutionContext, mat: Materializer): Future[Map[String, String]] = {
      // an infinite validity is sent as -1
      val request = NodeTargetingRequest(key, Some(paths.toVector), None, validity.map(d => if (Duration.Inf == d) -1L else d.toMillis), scaling).toJson

      Marshal(request).to[RequestEntity]
          .map {
            ent => HttpRequest(HttpMethods.POST, Uri(targetPath), auth.headers, ent)
          }
          .flatMap(proxyCaller.call).flatMap { resp =>
        if (resp.status == StatusCodes.OK) {
          Unmarshal(resp.entity).to[Map[String, String]]
        } else {
          resp.discardEntityBytes()
          // Because this throws inside flatMap, a non-200 status becomes a failed future rather
          // than an exception at the call site.
          throw new IllegalStateException("unexpected session fetch result") //TODO what to do here?
        }
      }
    }

    def fetchTargetedWithPayload(auth: AuthHeaders, key: String, payloads: Seq[NodeTargetingPackage], validity: Option[Duration] = None, scaling: Option[NodeTargetScaling] = None)
                                (implicit exec: ExecutionContext, mat: Materializer): Future[Map[String, Seq[NodeTargetingPackage]]] = {
      val request = NodeTargetingRequest(key, None, Some(payloads), validity.map(d => if (Duration.Inf == d) -1L else d.toMillis), scaling).toJson

      val req = Marshal(request).to[RequestEntity]
          .map {
            ent => HttpRequest(HttpMethods.POST, Uri(targetPath), auth.headers, ent)
          }

      // Groups the sent packages by path so that plain string answers can be mapped back to the
      // package that produced them.
      val lookup = payloads.groupBy(_.path)

      req.flatMap(proxyCaller.call).flatMap { resp =>
        if (resp.status == StatusCodes.OK) {
          Unmarshal(resp.entity).to[Map[String, JsValue]]
        } else {
          resp.discardEntityBytes()
          throw new IllegalStateException("unexpected session fetch result") //TODO what to do here?
        }
      }.map(_.map({
        // For a string answer, the first sent package with path k is copied with its path replaced
        // by the returned string, and its payload is kept. For example, ("a", JsString("b"))
        // becomes "a" -> Seq(package("b", payload of "a")). A key that was not among the sent
        // paths makes lookup throw, which fails the future.
        case (k, JsString(s)) =>
          val qual = lookup(k).head
          k -> Seq(qual.copy(path = s))
        // An array answer is decoded element by element using the package format.
        case (k, JsArray(elements)) =>
          k -> elements.map(_.convertTo[NodeTargetingPackage])
        case _ => ???
      }))
    }

    /**
     * The status is returned as is, so a rejection arrives as a successful future and callers must
     * inspect the code. The body is discarded, which frees the pooled connection.
     */
    def validate(auth: AuthHeaders, pack: NodeTargetingPackage)(implicit exec: ExecutionContext): Future[StatusCode] = {
      Marshal(pack).to[RequestEntity]
          .map {
            ent => HttpRequest(HttpMethods.POST, Uri(validatePath), auth.headers, ent)
          }
          .flatMap(proxyCaller.call)
          .map { resp => resp.discardEntityBytes()(Materializer.matFromSystem(proxyCaller.system)); resp.status }
    }
    def validate(auth: AuthHeaders, path: String, payload: Option[JsValue])(implicit exec: ExecutionContext): Future[StatusCode] =
      validate(auth, NodeTargetingPackage(path, payload))
    def validate(auth: AuthHeaders, header: TargetPathHeader, payload: Option[JsValue])(implicit exec: ExecutionContext): Future[StatusCode] =
      validate(auth, NodeTargetingPackage(header.path, payload))
    /**
     * The target path comes from the request's TargetPathHeader. If that header is absent,
     * BadRequest is returned and no call is made.
     */
    def validate(auth: AuthHeaders, req: HttpRequest, payload: Option[JsValue])(implicit exec: ExecutionContext): Future[StatusCode] = {
      TargetPathHeader.find(req.headers) match {
        case Some(h) => validate(auth, h, payload)
        case None => FastFuture.successful(StatusCodes.BadRequest)
      }
    }
    /**
     * The auth headers are taken from the same request whose target header is validated.
     */
    def validate(req: HttpRequest, payload: Option[JsValue])(implicit exec: ExecutionContext): Future[StatusCode] = {
      validate(AuthHeaders(req), req, payload)
    }
  }

  object ProxyApiClient {
    import spray.json.lenses.JsonLenses._
    import spray.json.lenses.ScalarLens

    /**
     * An optional lens on the principals field.
     */
    val principalsLens = 'principals.?
    /**
     * Reads the userid field of the session profile.
     */
    val userLens: ScalarLens = 'userid

    /**
     * The user comes from the session profile's userid field. The principals are taken from both
     * the session profile and the id prpl document, using the given principal context.
     */
    def parseRequestAuth(sessionProfile: JsValue, idPrpl: JsValue, auth: AuthHeaders, context: ScalaPrincipalContext): RequestAuth = {
      val user = Principal.of(sessionProfile.extract[String](userLens))
      val principals = context.principalsFromSessionProfile(sessionProfile)
      RequestAuth(user, principals, context.principals(idPrpl), sessionProfile, auth)
    }
  }

}
