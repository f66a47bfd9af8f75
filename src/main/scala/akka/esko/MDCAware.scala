package akka.esko

import akka.actor.Actor
import akka.event.{DiagnosticLoggingAdapter, Logging}
import com.dorviza.cloud.core.utiljava.logging.LogUtils
import com.dorviza.cloud.utilscala.logging.EskoLogging

import scala.collection.JavaConverters._
import language.implicitConversions

object MDCAware {
  val log = org.slf4j.LoggerFactory.getLogger(classOf[MDCAware])

  // Akka's own MDC keys
  val akkaSource = "akkaSource"
  val akkaSender = "akkaSender"

  // Excluding Akka's internal values
  val sourceSenderFilter: PartialFunction[(String, Any), Boolean] = {
    case (a, _) => a != akkaSource && a != akkaSender
  }

  object Implicits {
    @inline
    implicit def MDCCaputuringMessage[T](msg: T): MDCCapturingMessage[T] = new MDCCapturingMessage(msg)
  }

}

/**
 * An actor that runs receive with the MDC that a [[WithMDC]] message carries, in slf4j and in
 * akkaLog, and restores the previous MDC afterwards.
 */
trait MDCAware extends Actor {
  val akkaLog: DiagnosticLoggingAdapter = Logging(this)

  override protected[akka] def aroundReceive(receive: Receive, msg: Any): Unit = msg match {
    case wm: WithMDC[_] =>
      val mdcx = LogUtils.setMDC(wm.mdc.asJava)
      akkaLog.mdc(wm.mdc)
      try super.aroundReceive(receive, wm.msg)
      finally {
        akkaLog.clearMDC()
        mdcx.close()
      }
    case other => super.aroundReceive(receive, other)
  }
}

final class MDCCapturingMessage[T](val msg: T) extends AnyVal {
  /** Carries the current slf4j MDC, without Akka's own keys. */
  def withMDC: WithMDC[T] = withMDC(EskoLogging.copyMDC.filter(MDCAware.sourceSenderFilter))
  def withMDC(mdc: Map[String, String]): WithMDC[T] = WithMDCMessage(mdc, msg)
}

private final case class WithMDCMessage[+T](mdc: Map[String, String], msg: T) extends WithMDC[T]
