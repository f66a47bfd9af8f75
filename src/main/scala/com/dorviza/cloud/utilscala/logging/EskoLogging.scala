package com.dorviza.cloud.utilscala.logging

import java.io.Closeable

import akka.actor.ExtendedActorSystem
import akka.http.scaladsl.model.HttpRequest
import akka.http.scaladsl.server.{Directive, Directive0, RequestContext}
import com.dorviza.cloud.core.utiljava.logging.{LogConstants, LogUtils}
import org.slf4j.event.Level
import org.slf4j.{LoggerFactory, Logger => SLF4JLogger, Marker => SLF4JMarker}

import scala.collection.JavaConverters._
import scala.util.Try

/**
  * Helpers for [[org.slf4j.Logger]] and [[MDC]] logging:
  * - elog extension to Logger to enable manual log level invocation
  * - manual MDC object capable of being transported to Future execution and thread pools
  * - code blocks for try-with-close patterns and limiting scope of visibility for MDC changes
  */
class EskoLogging private[logging]()

object EskoLogging {

  private[EskoLogging] val log = LoggerFactory.getLogger(getClass)

  /** Adds logging with custom [[Level]] via `logger.elog(Level.INFO, "message")` syntax. */
  final implicit class SLF4JExt(val logger: SLF4JLogger) extends AnyVal {
    @inline def elog(level: Level, msg: String, params: Any*): Unit = {
      // Boxing to AnyRef is required for SLF4J's Java varargs. As with plain SLF4J calls, a
      // trailing Throwable is logged as the exception.
      def anySeq = params.map(_.asInstanceOf[AnyRef])
      level match {
        case Level.TRACE => logger.trace(msg, anySeq: _*)
        case Level.DEBUG => logger.debug(msg, anySeq: _*)
        case Level.INFO  => logger.info(msg, anySeq: _*)
        case Level.WARN  => logger.warn(msg, anySeq: _*)
        case Level.ERROR => logger.error(msg, anySeq: _*)
      }
    }
    @inline def elog(level: Level, marker: SLF4JMarker, msg: String, params: Any*): Unit = {
      def anySeq = params.map(_.asInstanceOf[AnyRef])
      level match {
        case Level.TRACE => logger.trace(marker, msg, anySeq: _*)
        case Level.DEBUG => logger.debug(marker, msg, anySeq: _*)
        case Level.INFO  => logger.info(marker, msg, anySeq: _*)
        case Level.WARN  => logger.warn(marker, msg, anySeq: _*)
        case Level.ERROR => logger.error(marker, msg, anySeq: _*)
      }
    }
  }

  import akka.http.scaladsl.server.Directives._

  private[logging] def checkAuthHeader(mdc: Map[String, String], req: HttpRequest): Map[String, String] = {
    (mdc ++: (LogConstants.AUTH_MDCHEADERS.asScala.filterNot(mdc contains _._1) // only care about headers currently unknown
      map { case (cased, lower) =>
      // Header names are matched in lower case. Keys already in the MDC were filtered out above,
      // so existing values are never overwritten by request headers.
      req.headers.find(_ is lower) map (cased -> _)
    } collect {
      case Some((mdcKey, header)) => mdcKey -> header.value()
    })).toMap
  }

  /**
    * The best logging strategy, as recommended by Akka HTTP,
    * is to use the request-level logger instead of a shared logger, in order to include request-level MDC information,
    * like a request ID, routing information, authenticated user id and so on.
    * <br><br>
    * <b>NOTE:</b> This is the Akka-based alternative to covering a route tree with the
    * [[com.dorviza.cloud.utiljava.logging.MDCServletFilter servlet MDC filter]].
    * <br><br>
    * Adds a custom request-level MDC-logger to the request that can be used with:
    * <pre>
    * extractRequestContext { ctx =>
    *   //import ctx.log <-- instead of akka logging, which ignores global MDC
    *   // use a class slf4j logger instead, which uses MDC
    *   complete {
    * </pre>
    * <br><br>
    * Usually added to the root of the route tree, only needs to be done once
    * to populate sub-routes. Never use on a low level per request, especially never concurrently,
    * since the underlying MDC logger is thread-safe, but not thread-efficient!
    * </br></br>
    * Passes down these  type of values:
    *  - X-Auth headers from request (username, org, org unit, ...)
    *  - X-Req headers from request (request id, session, ...)
    *  - if overwritten custom values
    *  - any other custom values
    * <br><br>
    * Furthermore, translates all akka-added request-level MDC values into the slf4j logging MDC:
    *  - akkaAddress
    *  - akkaSource
    *  - requestUri
    *  - requestMethod
    *  - requestProtocol
    *  - responseStatus
    *
    * @param update transformation function which takes all existing MDC mappings (incl. the ones potentially reused from higher up the route tree) and returns all the MDC entries that should be added (!)
    *               <br>`ctx: RequestContext => logctx: RequestContext` OR inner route tree wrapped by new MDC context
    */
  def updateMDC(update: Map[String, String] => Map[String, String]): Directive[Unit] =
    mapRequestContext(updateCtxMDC(update)) tflatMap[Unit] (_ => mdcAkka2Slf4j)

  /*
   * Internal updates for MDC.
   * @param update from outside world, is a given
   * @param ctx request context
   * @return same or updated request context
   */
  private def updateCtxMDC(update: Map[String, String] => Map[String, String])(ctx: RequestContext): RequestContext = {
    import akka.stream.ActorMaterializer

    // An already wrapped logger is reused so MDC entries set higher up the route tree stay
    // visible; otherwise the Akka logger's MDC seeds a new one.
    val cow = ctx.log match {
      case akkaLogger: CopyOnWriteMDCLogger => akkaLogger
      case akkaLogger =>
        // This cast requires the materializer to be an ActorMaterializer; any other materializer
        // throws ClassCastException here.
        val system = ctx.materializer.asInstanceOf[ActorMaterializer].system.asInstanceOf[ExtendedActorSystem]
        val startMDC =
          // Type patterns do not match null, so entries with null values are dropped rather than
          // stringified.
          akkaLogger.mdc.collect {
            case (k, v: String) => k -> v
            case (k, v: Any)    => k -> v.toString
          }
        new CopyOnWriteMDCLogger(startMDC)(system)
    }

    val newCow = cow.mdc(update(cow.mdc))
    // If the updated logger is the same instance as the current one, the original context is
    // returned and no new context is allocated.
    if (newCow eq ctx.log) ctx else ctx.withLog(newCow)
  }

  /*
  * Disassembles the giant route tree below by passing through the inner route logic
  * (`underlying(())` call for the fun-minded), but before and afterwards retrieves the (change-detecting)
  * akka MDC logger inside of the passed request context and executes the remaining code.
  * <br/><br/>
  * Just be aware of one thing: **Never throw exceptions from downstream routes.** This will circumvent the whole
  * reset and possibly end in endless exception stream endangering the service!
  */
  private def mdcAkka2Slf4j: Directive0 = {
    Directive { underlying =>
      extractRequestContext { ctx =>
        withAkkaMdcInSlf4j(ctx) {
          // The inner route is built inside the outer MDC scope. The returned function then
          // applies the inner context's MDC again on every invocation, which picks up changes made
          // by mapRequestContext.
          val subroute = underlying(())
          innerCtx =>
            withAkkaMdcInSlf4j(innerCtx) {
              // The MDC only covers the synchronous call. Work the route completes later on other
              // threads runs outside this scope.
              subroute(innerCtx)
            }
        }
      }
    }
  }

  /**
    * Converts the akka request MDC context into a slf4j MDC context.
    * Use this whenever you need access to request-enriched logs in convoluted blocks
    * of e.g. combined Future -> Actor logic, where only the request context itself
    * can be passed, since the closure can retrieve the akka MDC values from it.
    *
    * @param ctx request context (with akka MDC logger inside)
    * @param code additional and previously stripped Akka dimensions are available as MDC (or thread local) values
    * @tparam T return type
    * @return whatever you're logging
    * @see [[mdcAkka2Slf4j]]
    */
  def withAkkaMdcInSlf4j[T](ctx: RequestContext)(code: => T): T = {
    localMDC(mdcExtractAkka(ctx))(code)
  }

  private[logging] def mdcExtractAkka(ctx: RequestContext): Map[String, String] = ctx.log match {
    case akkaLogger: CopyOnWriteMDCLogger => akkaLogger.mdc
    case akkaLogger =>
      // Null values are dropped here because type patterns never match null.
      akkaLogger.mdc.collect {
        case (k, v: String) => k -> v
        case (k, v: Any)    => k -> v.toString
      }
  }

  @inline def localMDC[T](mdc: Map[String, String])(logcode: => T) = {
    val mdcx = LogUtils setMDC mdc.asJava
    // close() runs even when logcode throws, so the MDC change does not leak past this block.
    try logcode finally mdcx.close()
  }

  @inline def localMDC[T](mdc: java.util.Map[String, String])(logcode: => T) = {
    val mdcx = LogUtils setMDC mdc
    try logcode finally mdcx.close()
  }

  @inline def appendMDC[T](mdc: Map[String, String])(logcode: => T) = {
    val mdcx = LogUtils appendMDC mdc.asJava
    try logcode finally mdcx.close()
  }

  @inline def appendMDC[T](mdc: java.util.Map[String, String])(logcode: => T) = {
    val mdcx = LogUtils appendMDC mdc
    try logcode finally mdcx.close()
  }

  def copyMDC: Map[String, String] = {
    val helper = org.slf4j.MDC.getCopyOfContextMap
    // getCopyOfContextMap can return null when no MDC is set on this thread, and that case yields
    // an empty map.
    if (helper != null) helper.asScala.toMap
    else Map.empty
  }

  /**
   * Each call captures a fresh copy of the current thread's MDC.
   */
  def transportMDC = new MDCLambda()

  val nullFilter: Any => Boolean = _ != null
  val nullMapFilter: PartialFunction[(Any, Any), Boolean] = {
    case (a, b) => nullFilter(a) & nullFilter(b)
  }

  @inline def tryWith[T](closeable: Closeable*)(code: => T): T =
    try {
      code
    } finally {
      // Resources are closed in reverse order, last given first. Each close failure is logged and
      // swallowed so the rest still close, while an exception from code still propagates.
      closeable.reverse.foreach {
        closeme: Closeable =>
          try {
            closeme.close()
          } catch {
            case ex: Exception => log.error("issue when closing in trywith", ex)
          }
      }
    }

  def onCompletelogException[I, O](log: SLF4JLogger)(successCode: PartialFunction[I, Unit]): Try[I] => Unit = {
    tried: Try[I] =>
      // A Try value that successCode does not match throws MatchError inside map. That error is
      // logged along with any failure already in tried.
      val res: Try[Unit] = tried.map(successCode)
      if (res.isFailure) log.error("on complete error", res.failed.get)
  }

  /** Passes on any exception after logging it with the corresponding log level. */
  @inline def traceExceptions[T](log: SLF4JLogger, msg: String = "observed")(code: => T) = try code catch {
    // Only Exception is caught, so Errors pass through without being logged. The same instance is
    // rethrown.
    case ex: Exception => log.trace(msg, ex); throw ex
  }

  /** Passes on any exception after logging it with the corresponding log level. */
  @inline def debugExceptions[T](log: SLF4JLogger, msg: String = "observed")(code: => T) = try code catch {
    case ex: Exception => log.debug(msg, ex); throw ex
  }

  /** Passes on any exception after logging it with the corresponding log level. */
  @inline def warnExceptions[T](log: SLF4JLogger, msg: String = "observed")(code: => T) = try code catch {
    case ex: Exception => log.warn(msg, ex); throw ex
  }

  /** Passes on any exception after logging it with the corresponding log level. */
  @inline def errorExceptions[T](log: SLF4JLogger, msg: String = "observed")(code: => T) = try code catch {
    case ex: Exception => log.error(msg, ex); throw ex
  }

}

/**
 * The default snapshot is taken on the constructing thread. apply replays it on whichever thread
 * later runs the code.
 */
class MDCLambda(mdc: Map[String, String] = EskoLogging.copyMDC) {

  import com.dorviza.cloud.utilscala.logging.EskoLogging._

  @inline def apply[T](code: => T): T = localMDC(mdc)(code)
}
