package com.dorviza.cloud.utilscala.api

import akka.http.scaladsl.model.{HttpHeader, HttpRequest, StatusCodes}
import akka.http.scaladsl.server.{Directive1, Directives}
import com.dorviza.cloud.core.utiljava.core.http.HeaderConstants
import com.dorviza.cloud.core.utiljava.service.api.APIVersion
import com.dorviza.cloud.core.utiljava.service.api.APIVersion.AddMode

import scala.collection.immutable
import scala.collection.immutable.Seq
import scala.util.Try

/** A place to hang some common definitions. */
object APIVersionTools {

  /** Object logger. */
  private val eskoLog = org.slf4j.LoggerFactory.getLogger(this.getClass)

  /**
   * Comparison "operators" for terse comparison. E.g.:
   * {{{
   * def cond(a: APIVersion, b: APIVersion): Boolean = {
   *   import APIVersionTools.Operators
   *   a <= b
   * }
   * }}}
   */
  final implicit class Operators(val lhs: APIVersion) extends AnyVal {
    /**
     * Value class, so the operators add no allocation and simply delegate to
     * `lt`/`lte`/`gt`/`gte`.
     */
    def <(rhs: APIVersion): Boolean  = lhs.lt(rhs)
    def <=(rhs: APIVersion): Boolean = lhs.lte(rhs)
    def >(rhs: APIVersion): Boolean  = lhs.gt(rhs)
    def >=(rhs: APIVersion): Boolean = lhs.gte(rhs)
  }

  /**
   * Makes sure the given headers contain exactly one parsed [[APIVersionHeader]] (adding the default one if none is
   * present) and checks it against the minimum API version.
   *
   * @throws java.lang.IllegalStateException
   *   if the API version is lower than the minimum.
   */
  def ensureParsedAPIVersionHeader(in: immutable.Seq[HttpHeader]): immutable.Seq[HttpHeader] = {

    // Extract any API version headers on the way out.
    // note: using the low-level iterator to avoid any temp. container allocation
    val avhs = in.iterator
      .filter(h => h.isInstanceOf[APIVersionHeader] || h.is(HeaderConstants.CLOUD_API_LOW))
      .toVector

    // Only the first version header in request order counts. A raw header is parsed from its value
    // and any later duplicates are dropped, even if they differ. The kept or parsed header moves
    // to the end of the sequence. A parse failure propagates to the caller.
    val out: immutable.Seq[HttpHeader] = if (avhs.isEmpty) {

      // No API version found; default
      eskoLog.trace("using default version header")
      // attach default API version header
      (in.iterator ++ Seq(APIVersionHeader.defaultHeader)).toVector

    } else if (!avhs.head.isInstanceOf[APIVersionHeader]) {

      // At least one wrong type API version header found; correct it by "parsing"
      // and remove any other instances of the header

      val parsedVersion = APIVersion.of(avhs.head.value)
      (in.iterator.filterNot(_.is(HeaderConstants.CLOUD_API_LOW)) ++ Seq(APIVersionHeader(parsedVersion))).toVector

    } else if (avhs.size > 1) {

      // at least 1 correct header found, remove all but 1
      (in.iterator.filterNot(_.is(HeaderConstants.CLOUD_API_LOW)) ++ Seq(avhs.head)).toVector

    } else {
      // exactly 1 correct API version header
      in
    }

    // Now that we know we have the API header and that it's the only one,
    // we can apply a minimum version check.
    out.iterator.collectFirst {
      // Every branch above leaves exactly one parsed header in `out`, so this check always runs
      // exactly once.
      case h: APIVersionHeader => h.version
    } foreach { (version: APIVersion) =>
      if (version < APIVersion.Check.MINIMUM) {
        val ex = new IllegalStateException(
          s"request had a lower API version than the minimum: " +
            s"${APIVersion.Check.MINIMUM} ;  found: $version"
        )
        eskoLog.error(ex.getMessage, ex)
        throw ex
      }
    }

    // When nothing needed changing, this is the very `in` instance;
    // `extractAndUpdateAPIVersionHeader` relies on that identity to skip copying the request.
    out

  }

  /**
   * Returns the request with its API version header parsed (the same instance if nothing had to change) together with
   * that header.
   */
  def extractAndUpdateAPIVersionHeader(req: HttpRequest): (HttpRequest, APIVersionHeader) = {

    val unfiltered = req.headers[HttpHeader]
    val withHeader = ensureParsedAPIVersionHeader(unfiltered)

    // Reference equality, not content equality, so the request is copied only when
    // `ensureParsedAPIVersionHeader` built a new sequence.
    val request = if (unfiltered eq withHeader) req else req.copy(headers = withHeader)
    // `head` cannot fail here because `withHeader` always holds one parsed header.
    val apiVersionHeader: APIVersionHeader = withHeader.collect {
      case avh: APIVersionHeader => avh
    }.head

    (request, apiVersionHeader)
  }

  /**
   * Get the APIVersionHeader in the request in its parsed form. Note: If you have directive available, use
   * [[extractAPIVersionHeader]].
   */
  def extractAPIVersionHeaderFromRequest(req: HttpRequest): APIVersionHeader = {
    extractAndUpdateAPIVersionHeader(req)._2
  }

  /**
   * Directive to extract the APIVersionHeader in the request, *in its parsed form*. Completes with `BadRequest` if the
   * API version header is invalid.
   *
   * If you're only interested in the version use [[extractAPIVersion]].
   */
  def extractAPIVersionHeader: Directive1[APIVersionHeader] = {
    Directives.extractRequest.flatMap { req =>
      try {
        val (newReq, avh) = extractAndUpdateAPIVersionHeader(req)
        if (req eq newReq) {
          Directives.provide(avh)
        } else {
          // Downstream routes see the rewritten request, so later extractions find the parsed
          // header and return the same instance.
          Directives.mapRequest(_ => newReq).tflatMap(_ => Directives.provide(avh))
        }
      } catch {
        // Both a version below the minimum and a rejected header value become 400 Bad Request. Any
        // other exception escapes the directive.
        case _: IllegalArgumentException | _: IllegalStateException =>
          Directives.complete(StatusCodes.BadRequest).toDirective[Tuple1[APIVersionHeader]]
      }
    }
  }

  /**
   * Directive to extract the API version.
   */
  def extractAPIVersion: Directive1[APIVersion] = extractAPIVersionHeader.map(_.version)

  /**
   * Check if adding the given API version number would result in a change to the header collection. This would be the
   * case if there is no API version header yet or if it is different from the given value. Depending on the mode,
   * certain of these cases are considered an error (see below).
   *
   * CAREFUL! The `mode` parameter has a default value so be aware of the issues if adding additional parameters!
   *
   * @throws java.lang.IllegalStateException
   *   if `mode == FORCE` and the wrong API version is present already or if `mode == BASELINE` and the present API
   *   version is lower than the baseline.
   * @return
   *   `true` if there is no API version header yet. Otherwise `false` if `mode == DEFAULT` or if the present header
   *   satisfies the mode, and, for `mode == OVERRIDE`, `true` if the present version differs from the given `version`.
   */
  def needsAPIVersionUpdate(version: APIVersion, mode: AddMode = AddMode.FORCE)(
      headers: immutable.Seq[HttpHeader]
  ): Try[Boolean] =
    // The `IllegalStateException`s below are logged and then captured as a `Failure`; they never
    // reach the caller as thrown exceptions.
    Try {
      // Only the first matching header is compared; further duplicates are ignored here and
      // removed by `insertAPIVersion` when an update is needed.
      headers.find(_.is(HeaderConstants.CLOUD_API_LOW)) match {
        case None => true
        case Some(header) =>
          val headerVersion = header match {
            // a parsed header carries its version, otherwise parse the raw value
            case avh: APIVersionHeader => avh.version
            case other: HttpHeader     => APIVersion.of(other.value())
          }
          mode match {
            // Outcomes when a header is present, e.g. requested 2: FORCE keeps 2 and fails on 3.
            // BASELINE keeps 3 and fails on 1. DEFAULT keeps whatever is there. OVERRIDE replaces
            // anything other than 2.
            case AddMode.FORCE if version == headerVersion    => false
            case AddMode.FORCE                                =>
              // wrong header present - this is an error
              val ex = new IllegalStateException(
                s"tried to assign 2 different API version to an outgoing request, tried: " +
                  s"$version ;  found: $headerVersion"
              )
              eskoLog.error(ex.getMessage, ex)
              throw ex
            case AddMode.BASELINE if version <= headerVersion => false
            case AddMode.BASELINE                             =>
              // wrong header present - this is an error
              val ex = new IllegalStateException(
                s"tried to assign a lower API version to an outgoing request, baseline: " +
                  s"$version ;  found: $headerVersion"
              )
              eskoLog.error(ex.getMessage, ex)
              throw ex
            case AddMode.DEFAULT  => false
            case AddMode.OVERRIDE => version != headerVersion
          }
      }
    }

  /**
   * Insert the given APIVersionHeader into the given header sequence, if necessary. If there is already a header
   * present, insertion depends on the `mode` parameter.
   *
   * CAREFUL! The `mode` parameter has a default value so be aware of the issues if adding additional parameters!
   *
   * @return
   *   the same Try-wrapped sequence instance if `needsAPIVersionUpdate` returns `false`, a different (Try-wrapped)
   *   sequence where the API version has been set to the given value, otherwise.
   */
  def insertAPIVersion(
      versionHeader: APIVersionHeader,
      mode:          AddMode = AddMode.FORCE
  )(
      headers: immutable.Seq[HttpHeader]
  ): Try[immutable.Seq[HttpHeader]] =
    needsAPIVersionUpdate(versionHeader.version, mode)(headers) map { needs: Boolean =>
      if (needs) {
        // Need to remove the header anyway in case there are multiples
        headers.filterNot(_.is(HeaderConstants.CLOUD_API_LOW)) :+ versionHeader
      } else {
        // Returning the same instance lets `insertAPIVersionReq` detect "no change" by identity
        // and avoid a copy.
        headers
      }
    }

  /**
   * Insert the given APIVersionHeader into the given request, if necessary. If there is already a header present,
   * insertion depends on the `mode` parameter.
   *
   * CAREFUL! The `mode` parameter has a default value so be aware of the issues if adding additional parameters!
   *
   * @return
   *   the same Try-wrapped request instance if `needsAPIVersionUpdate` returns `false`, a different (Try-wrapped)
   *   request where the API version has been set to the given value, otherwise.
   */
  def insertAPIVersionReq(
      versionHeader: APIVersionHeader,
      mode:          AddMode = AddMode.FORCE
  )(req:             HttpRequest): Try[HttpRequest] = {
    val in = req.headers
    insertAPIVersion(versionHeader, mode)(in) map { hs: immutable.Seq[HttpHeader] =>
      // Identity holds only when `insertAPIVersion` returned the input sequence unchanged.
      if (hs eq in) {
        req
      } else {
        req.copy(headers = hs)
      }
    }
  }
}
