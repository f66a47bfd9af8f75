/*
 * Builds a Source whose materialized value is a lazily built T and whose elements are that same T,
 * repeated on every demand. One unit element is zipped with the graph's materialized value and
 * reduced to the T. Holder caches that T and answers each pull from the cache.
 */
package com.dorviza.cloud.utilscala.streams

import akka.stream.scaladsl.{Flow, GraphDSL, Source, Zip}
import akka.stream.stage._
import akka.stream._
object MaterializedValueStream {

  // Emits the materialized value as the stream's element and keeps offering it on every pull
  def apply[T](tMaker: =>T): Source[T, T] = {
    // The by-name tMaker runs when this mapping runs, which happens at materialization.
    val streamSourceHelper: Source[Unit, T] = Source.single(()).mapMaterializedValue(_ => tMaker)
    Source.fromGraph(GraphDSL.create(streamSourceHelper) { implicit builder =>
      (io) =>
        import GraphDSL.Implicits._
        // This outlet carries the T that streamSourceHelper's mapped materialized value produces,
        // because GraphDSL.create keeps that source's materialized value.
        val mat = builder.materializedValue
        val zip = builder.add(Zip[T, Unit]())
        val map = builder.add(Flow[(T, Unit)].map(_._1))
        val holder = builder.add(Holder[T]())
        mat ~> zip.in0
        io.out ~> zip.in1
        zip.out ~> map.in
        map.out ~> holder.in
        SourceShape[T](holder.out)
    })
  }
}

final private class Holder[T] extends GraphStage[FlowShape[T, T]] {

  val in: Inlet[T] = Inlet("Holder.in")
  val out: Outlet[T] = Outlet("Holder.out")

  override val shape: FlowShape[T, T] = FlowShape.of(in, out)

  override def createLogic(inheritedAttributes: Attributes): GraphStageLogic =
    new GraphStageLogic(shape) {

      private var currentValue : Option[T] = None
      // This flag records a pull that arrived before any element was cached.
      private var pushPending = false

      override def preStart(): Unit = {
        pull(in)
      }

      setHandlers(in, out, new InHandler with OutHandler {
        override def onPush(): Unit = {
          // The only pull on in is issued in preStart, so just the first element is stored.
          currentValue = Some(grab(in))
          if (pushPending) {
            push(out, currentValue.get)
            pushPending = false
          }
        }

        override def onPull(): Unit = {
          currentValue match {
            case Some(t) => push(out, t)
            case None => pushPending = true
          }
        }
        
        // The default handler would complete the stage, so this override keeps it serving the
        // cached value after the single element finishes upstream.
        override def onUpstreamFinish(): Unit = {
          // ignore
        }
      })

    }
}

private object Holder {
  def apply[T](): Holder[T] = new Holder[T]()
}
