package com.dorviza.cloud.utilscala.io

import java.io.{BufferedOutputStream, InputStream, OutputStream}
import java.util.zip.{ZipEntry, ZipOutputStream}

import akka.actor._
import akka.stream.IOResult
import akka.stream.scaladsl.{Flow, Keep, Sink, Source, StreamConverters}
import akka.util.ByteString
import akka.{Done, NotUsed}
import com.dorviza.cloud.utilscala.streams.MaterializedValueStream
import org.slf4j.LoggerFactory

import scala.concurrent.{Future, Promise, blocking}
import scala.concurrent.duration._

/**
  * streaming zip functionality
  *
  * @example {{{
  * implicit val system: ActorSystem = <my given ActorSystem>
  * // using plain Java InputStreams:
  * val iterMaker = () => mySet.iterator
  * val inMaker = (element: FileDesc) => Future.successful((element.name, myInputStreamForElement(element)))
  * val (written, out) = ZipStreaming().pipedLiveZipJava[FileDesc](iterMaker, inMaker)
  * }}}
  */
object ZipStreaming extends ExtensionId[ZipStreamingExt] with ExtensionIdProvider {

  /**
   * Extension lookup gives one shared instance per ActorSystem.
   */
  def apply()(implicit system: ActorSystem): ZipStreamingExt = super.apply(system)

  override def lookup(): ZipStreaming.type = ZipStreaming

  override def createExtension(system: ExtendedActorSystem): ZipStreamingExt = new ZipStreamingExt()(system)
}

class ZipStreamingExt(implicit system: ExtendedActorSystem) extends Extension {
  import system.dispatcher

  private val eskoLog = LoggerFactory.getLogger(getClass)

  /**
   * Throws at extension creation if this config section is missing.
   */
  private val config = system.settings.config.getConfig("esko.io.zipstreaming")

  /**
   * The configured size is narrowed to Int, so it must fit in an Int.
   */
  private val BUFFER_SIZE = config.getMemorySize("buffer-size").toBytes().asInstanceOf[Int]
  private val BUFFER_PIPELINE = config.getInt("buffer-pipeline")
  private val STREAM_PIPELINE_DEFAULT = config.getInt("stream-pipeline-default")
  private val TIMEOUT_DEFAULT = config.getDuration("read-write-timeout-default").toMillis.millis

  def zipFlow[O <: OutputStream](targetMaker: () => O): Flow[(String, InputStream), IOResult, Future[O]] = {
    // The target is yielded only after the zip stream has terminated and been closed.
    zipFlow(targetMaker, identity[O])
      .mapMaterializedValue { case (t, f) => f.map(_ => t) }
  }

  private def zipFlow[T, O <: OutputStream](targetMaker: () => T, targetMapper: T => O): Flow[(String, InputStream), IOResult, (T, Future[Done])] = {

    val tMaker = () => {
      val target = targetMaker()
      val out = targetMapper(target)
      val zs = new ZipOutputStream(out)
      val entryCloser = new ZipEntryClosingOutputStream(zs)
      (target, entryCloser)
    }

    // zipMat ... materialized value is (target, entry closing output stream)
    val ioOutStreamSource = MaterializedValueStream(tMaker())

    Flow[(String, InputStream)]
      .zipMat(ioOutStreamSource)(Keep.right)
      .map { case ((n, i), (_, zec)) => (n, i, zec) }
      .via(simpleZipFlow())
      .watchTermination() {
        case ((t, zec), futureDone) => {
          // Closing zs writes the central directory and closes the target, on success and on
          // failure alike, so the target is always released.
          val hookedF = futureDone.transform(
            done => {
              // close the outputstream that has been materialized.
              zec.zs.close
              done
            },
            err => {
              zec.zs.close
              err
            })
          (t, hookedF)
        }
      }
  }

  /**
    * creates a sink expecting streams to be zip'd.
    *
    * @param target : creator for the (outer) OutputStream receiving the zip.
    * @tparam O is the type of target OutputStream
    * @return materialized futures provide the target and number of bytes written when the stream completes
    */
  def zipSink[O <: OutputStream](
                                  target: () => O
                                ): Sink[(String, InputStream), Future[(O, Long)]] = {
    // Counts are the bytes written into zip entries before compression, e.g. entries of 100 and 50
    // bytes give 150 whatever the zip size.
    zipFlow(target)
      .toMat(Sink.fold[Long, IOResult](0L)((l, iores) => l + iores.count))(Keep.both)
      .mapMaterializedValue { case ((x, c)) => x.zip(c) }

  }

  /**
    * creates a stream representing a zip file.
    *
    * @param iteratorMaker  factory for the iterator over the elements that are turned into the zip file entries.
    * @param inputFetcher   maps elements IN onto a name/stream pair that will ultimately be written into the single entries of the zip
    *                       file. entry names may contain '/' as directory separator. The InputStream should provide the binary file
    *                       data.
    * @param outputMaker    factory for the target stream
    * @param pipelining     not used, entries are fetched one at a time
    * @tparam IN type of elements that are being zipped.
    * @tparam OUT type of OutputStream to which the zip is written
    * @return the target stream and the number of bytes written.
    */
  def pipedZip[IN, OUT <: OutputStream](
                                         iteratorMaker: () => Iterator[IN],
                                         inputFetcher: (IN => Future[(String, InputStream)]),
                                         outputMaker: () => OUT,
                                         pipelining: Int = STREAM_PIPELINE_DEFAULT)
  : Future[(OUT, Long)] = {

    // mapAsync(1) fetches entries one at a time and keeps iterator order; pipelining is not used.
    Source.fromIterator[IN](iteratorMaker)
      .map{ x => eskoLog.debug("zipping {}", x); x}
      .mapAsync(1)(inputFetcher)
      .runWith(zipSink(outputMaker))
  }

  /** *
    * This variation of a zip streamer works with a Source and a Sink, feeding the elements of the iterator through the zip process
    * once the Source has been materialized.
    *
    * Flow: Sink -> Zip -> Source
    *
    *
    * @param iteratorMaker see [[pipedZip]]
    * @param inputFetcher see [[pipedZip]]
    * @param timeout timeout for the writing side of Source (which is used as an InputStream)
    * @param pipelining see [[pipedZip]]
    * @tparam IN see [[pipedZip]]
    * @return a pair of a future indicating the end of the process and yielding the number of written bytes, and the source being the
    *         zipped stream. Source is of type [[akka.util.ByteString]].
    *
    */
  def pipedLiveZip[IN](iteratorMaker: () => Iterator[IN],
                       inputFetcher: (IN => Future[(String, InputStream)]),
                       timeout: FiniteDuration = TIMEOUT_DEFAULT,
                       pipelining: Int = STREAM_PIPELINE_DEFAULT)
  : (Future[Long], Source[ByteString, NotUsed]) = {

    val (future, source) = liveStream(timeout)
    // Nothing is fetched or zipped until the caller materializes the returned source, which
    // completes this future.
    val out1 = future.flatMap { sink =>
      Source.fromIterator[IN](iteratorMaker)
        .map{ x => eskoLog.debug("zipping {}", x); x}
        .mapAsync(1)(inputFetcher)
        .runWith(sink)
    }

    (out1, source)
  }

  /**
    * similar to [[pipedLiveZip]], but using a plain InputStream for java binding.
    * @return a future yielding the number of written bytes, and the zipped data as InputStream.
    */
  def pipedLiveZipJava[IN](iteratorMaker: () => Iterator[IN],
                           inputFetcher: (IN => Future[(String, InputStream)]),
                           timeout: FiniteDuration = TIMEOUT_DEFAULT,
                           pipelining: Int = STREAM_PIPELINE_DEFAULT)
  : (Future[Long], InputStream) = {

    val (out1, source1) = pipedLiveZip(iteratorMaker, inputFetcher, timeout, pipelining)

    // Running the source here completes the sink future and starts zipping right away.
    val sink = StreamConverters.asInputStream(timeout)
    val out2 = source1.runWith(sink)
    (out1, out2)
  }

  /**
    * creates a stream representing a zip file and a helper to feed its contents.
    *
    * @param writeTimeout timeout of terminating write on closed input (sink-like) side - while actual writes blocks until data is consumed.
    * @return a future sink, completed when the source is materialized, and the source. The sink expects pairs of an entry name and its associated
    *         binary input stream to feed to the zip stream and yields the number of written bytes. The source provides binary zip data according
    *         to the feed fed into the sink.
    *
    */
  def liveStream(writeTimeout: FiniteDuration = TIMEOUT_DEFAULT): (Future[Sink[(String, InputStream), Future[Long]]], Source[ByteString, NotUsed]) = {

    val out1 = Promise[Sink[(String, InputStream), Future[Long]]]
    val out2 = StreamConverters.asOutputStream(writeTimeout).mapMaterializedValue { o =>

      // The buffer gathers small zip writes into chunks of BUFFER_SIZE before they reach the
      // stream's output side.
      val sinkd = zipSink(() => new BufferedOutputStream(o, BUFFER_SIZE))
        .mapMaterializedValue(f => f.map(_._2))

      // A Promise can complete only once, so the returned source may be materialized only once.
      out1.success(sinkd)
      NotUsed
    }
    (out1.future, out2)
  }

  /**
    * @see [[liveStream]]
    * @param timeout timeout of the writing side and of reads from the returned InputStream
    * @return future sink expecting name/InputStream pairs, and the zipped data as InputStream.
    */
  def liveStreamJava(timeout: FiniteDuration = TIMEOUT_DEFAULT)
  : (Future[Sink[(String, InputStream), Future[Long]]], InputStream) = {

    val (out1, source1) = liveStream(timeout)
    val sink = StreamConverters.asInputStream(timeout)
    val out2 = source1.runWith(sink)
    (out1, out2)
  }

  private def simpleZipFlow(): Flow[(String, InputStream, ZipEntryClosingOutputStream),
    IOResult,
    Any] = {
    Flow[(String, InputStream, ZipEntryClosingOutputStream)]
      .mapAsync(1) {
        case (name, in, zec) => {
          // putNextEntry can write headers and finish the previous entry on the target stream, so
          // it is marked as blocking for the dispatcher.
          blocking {
            val entry = new ZipEntry(name)
            zec.zs.putNextEntry(entry)
          }

          val dataSource = StreamConverters.fromInputStream(() => in, BUFFER_SIZE)
          // On completion this sink closes zec, which closes the current zip entry.
          val dataSink = StreamConverters.fromOutputStream(() => zec)
          dataSource.buffer(BUFFER_PIPELINE, akka.stream.OverflowStrategy.backpressure).runWith(dataSink)
        }
      }
      .map {
        // A failed IOResult becomes a stream failure, so the failure branch of watchTermination
        // still closes the zip.
        case v if v.wasSuccessful => v
        case v => throw v.getError
      }
  }

}

/** Forwards writes to the wrapped ZipOutputStream; closing it only closes the current zip entry. */
class ZipEntryClosingOutputStream(val zs: ZipOutputStream) extends OutputStream {
  override def write(b: Int): Unit = zs.write(b)

  override def write(b: Array[Byte], off: Int, len: Int): Unit = zs.write(b, off, len)

  override def flush(): Unit = zs.flush()

  /**
   * Akka's fromOutputStream sink closes its stream when an entry's data ends, so close here only
   * ends the current entry and the zip stays open for the next one.
   */
  override def close(): Unit = zs.closeEntry()
}
