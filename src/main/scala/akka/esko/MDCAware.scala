package akka.esko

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
