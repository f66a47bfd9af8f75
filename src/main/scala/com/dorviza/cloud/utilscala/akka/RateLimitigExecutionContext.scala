package com.dorviza.cloud.utilscala.akka

import akka.stream.scaladsl._
import akka.stream.{Materializer, OverflowStrategy, QueueOfferResult}
import com.dorviza.cloud.utilscala.logging.MDCPropagatingExecutionContext

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, ExecutionContextExecutor, Future}
import scala.util.Success

object RateLimitigExecutionContext {
  def apply(elements: Int, per: FiniteDuration, concurrency: Int = 10)(implicit mat: Materializer) =
    new RateLimitigExecutionContext {
      override protected val wrapped: ExecutionContextExecutor = mat.executionContext

      // With the Int.MaxValue buffer, offers wait instead of being dropped. At most `elements`
      // runnables start per `per` (e.g. 5 per second), with up to `concurrency` running at once.
      // Keep.left keeps the queue.
      override protected val queue: SourceQueueWithComplete[Runnable] = Source.queue[Runnable](Int.MaxValue, OverflowStrategy.backpressure)
        .throttle(elements, per)
        .mapAsync(concurrency)(r => Future(r.run())(mat.executionContext).recover { case t => reportFailure(t) }(mat.executionContext))
        .toMat(Sink.ignore)(Keep.left)
        .run()
    }
}

/** An execution context which limits the number of calls to an akka-stream per timeframe **/
trait RateLimitigExecutionContext extends MDCPropagatingExecutionContext {
  protected val wrapped: ExecutionContext

  protected val queue: SourceQueue[Runnable]

  /**
   * Returns at once; the runnable runs only after the throttle lets it through. A runnable that the
   * queue does not take is reported as a failure.
   */
  override def execute(runnable: Runnable): Unit = queue.offer(runnable).onComplete {
    case Success(QueueOfferResult.Enqueued) =>
    case other => reportFailure(new IllegalStateException(s"runnable not queued: $other"))
  }(wrapped)

  override def reportFailure(cause: Throwable): Unit = wrapped.reportFailure(cause)
}
