/*
 * An Akka Streams stage that recuts incoming ByteStrings into pieces of at most chunkSize bytes,
 * in order, and keeps leftovers in a buffer. It pushes only when downstream has pulled. It pulls
 * upstream only when the buffer is empty. It completes once upstream has finished and the buffer
 * is drained.
 */
package com.dorviza.webcenter.wstunnel.impl

import akka.stream.stage.{GraphStage, GraphStageLogic, InHandler, OutHandler}
import akka.stream.{Attributes, FlowShape, Inlet, Outlet}
import akka.util.ByteString

/**
 * Cuts a stream of ByteStrings into pieces of at most `chunkSize` bytes, in order.
 */
class Chunker(chunkSize: Int) extends GraphStage[FlowShape[ByteString, ByteString]] {
  require(chunkSize > 0, s"chunk size must be positive, got $chunkSize")

  val in: Inlet[ByteString] = Inlet("Chunker.in")
  val out: Outlet[ByteString] = Outlet("Chunker.out")
  override val shape: FlowShape[ByteString, ByteString] = FlowShape(in, out)

  override def createLogic(inheritedAttributes: Attributes): GraphStageLogic = new GraphStageLogic(shape) with InHandler with OutHandler {
    private var buffer = ByteString.empty

    private def emitChunk(): Unit = {
      // With chunkSize 4 and one 10-byte element, successive pulls emit 4, 4 and then 2 bytes.
      val (chunk, rest) = buffer.splitAt(chunkSize)
      buffer = rest
      push(out, chunk)
      if (buffer.isEmpty && isClosed(in)) completeStage()
    }

    override def onPush(): Unit = {
      buffer ++= grab(in)
      // An empty element adds nothing, so the stage pulls again rather than pushing an empty
      // chunk.
      if (buffer.isEmpty) pull(in) else emitChunk()
    }

    override def onPull(): Unit =
      if (buffer.nonEmpty) emitChunk()
      else if (isClosed(in)) completeStage()
      else pull(in)

    override def onUpstreamFinish(): Unit =
      if (buffer.isEmpty) completeStage()
      else if (isAvailable(out)) emitChunk()

    setHandlers(in, out, this)
  }
}
