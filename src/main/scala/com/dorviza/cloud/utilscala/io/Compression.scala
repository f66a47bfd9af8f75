package com.dorviza.cloud.utilscala.io

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, InputStream, OutputStream}
import java.util.Arrays
import java.util.zip.{GZIPInputStream, GZIPOutputStream}

import org.slf4j.LoggerFactory

import scala.collection.mutable

/**
  * Trait for doing compression and decompression. Implemented methods will perform a number of sanity checks and measure
  * the time spent (assuming TRACE logging is enabled).
  */
trait Compression {

  private val log = LoggerFactory.getLogger(getClass)

  /////////////////////////////// PUBLIC INTERFACE ///////////////////////////////

  /**
    * Compresses a byte array with the implementing compression methods.
    *
    * @param in byte array to compress
    * @return compressed byte array
    * @throws IllegalArgumentException when the byte array is too large
    * @see #maxDeflatedArraySize
    */
  def compress(in: Array[Byte]): Array[Byte] = {
    val start = if (log.isTraceEnabled) System.nanoTime() else 0

    if (in.length > maxDeflatedArraySize) {
      val msg = "Refusing to compress array of size: " + in.length
      val x = new IllegalArgumentException(msg)
      log.error(msg, x)
      throw x
    }

    // The 50 extra bytes leave room for gzip framing. The stream grows if the output is larger.
    val bout = new ByteArrayOutputStream(in.length + 50)
    val gout = compress(bout)
    try {
      gout.write(in)
    } finally {
      // Closing writes the gzip trailer, so the stream must be closed before bout.toByteArray or
      // the result is truncated.
      gout.close()
    }
    val out = bout.toByteArray

    if (log.isTraceEnabled)
      log.trace("compressed " + in.length + " to " + out.length + " in " + (System.nanoTime() - start) + " ns")

    out
  }

  /**
    * `OutputStream` generator for the underlying `ByteArrayOutputStream` used by `compress(Array[Byte])`.
    *
    * @param in underlying array holder for compressed result
    * @return OutputStream that will write through to provided `ByteArrayOutputStream`
    */
  protected[this] def compress(in: ByteArrayOutputStream): OutputStream

  /**
    * Decompresses a byte array with the implementing decompression methods.
    *
    * @param in byte array to decompress
    * @return decompressed byte array
    * @throws IllegalArgumentException when the byte array is too large (before or after decompression)
    * @see #maxDeflatedArraySize
    */
  def decompress(in: Array[Byte]): Array[Byte] = {
    val start = if (log.isTraceEnabled) System.nanoTime() else 0

    if (in.length > maxDeflatedArraySize) {
      val msg = "Refusing to decompress array of size: " + in.length
      val x = new IllegalArgumentException(msg)
      log.error(msg, x)
      throw x
    }

    val bin = new ByteArrayInputStream(in)
    val gin = decompress(bin)

    try {
      // very ugly and unoptimized read-everything logic
      // major pro: no external library dependencies
      var read = 0
      // Starts at 1 only to enter the loop. read() returns -1 at end of stream, which Math.max
      // keeps out of the total.
      var lastRead = 1
      var readBuffer = new Array[Byte](compressionBuffer)
      val bufferChain = mutable.Buffer.empty[Array[Byte]]
      while (lastRead > 0) {
        lastRead = gin.read(readBuffer)
        read += Math.max(lastRead, 0)
        // Checked after every chunk, so decompression stops as soon as the output passes the limit
        // rather than buffering the whole expansion.
        if (read > maxDeflatedArraySize) {
          val msg = "Refusing to decompress array with decompressed size exceeceding: " + read
          val x = new IllegalArgumentException(msg)
          log.error(msg, x)
          throw x
        }
        // A full buffer is stored as-is and replaced, because the next read would overwrite it. A
        // short read is copied so the same buffer can be reused.
        if (lastRead == readBuffer.length) {
          bufferChain += readBuffer
          readBuffer = new Array[Byte](compressionBuffer)
        } else if (lastRead > 0) {
          // end of stream (probably), don't reuse this buffer
          bufferChain += Arrays.copyOf(readBuffer, lastRead)
        }
      }

      val result = new Array[Byte](read)
      // Chunks are copied in read order, and their lengths add up to exactly read.
      bufferChain.foldLeft(0)((offset, chunk) => {
        chunk.copyToArray(result, offset)
        offset + chunk.length
      })

      if (log.isTraceEnabled)
        log.trace("expanded " + in.length + " to " + result.length + " in " + (System.nanoTime() - start) + " ns")

      result
    } finally {
      gin.close()
    }
  }

  /**
    * Wrapper for the `InputStream` used by the `decompress(Array[Byte])`. Implementations should wrap the
    * given `InputStream` in one that performs decompression on the fly, returning raw bytes.
    *
    * @param in stream holding compressed data
    * @return stream returning decompressed data
    */
  protected[this] def decompress(in: InputStream): InputStream

  /**
    * Tries compressing the given byte array if it is larger than a given size and if the compression ratio is not
    * too high. Returns a boolean stating whether the result was actually compressed together with the compressed
    * or uncompressed byte array.
    *
    * @param in byte array to compress
    * @return tuple containing whether the byte array was compressed and the compressed or uncompressed byte array
    */
  def conditionalCompress(in: Array[Byte]): (Boolean, Array[Byte]) = {
    // Small arrays are returned as the same instance, uncompressed. The default limit of 200 also
    // keeps in.length nonzero for the division below.
    if (in.length < compressionLimit)
      return (false, in)

    val out = compress(in)

    // Multiplying by a Long keeps out.length * 100 from overflowing Int. Integer division
    // truncates, so 1000 bytes compressed to 905 gives 90, which still counts as compressed, while
    // 950 gives 95 and is kept raw.
    if (((out.length * 100l) / in.length) > compressionRatioPct) {
      (false, in)
    } else {
      (true, out)
    }
  }

  /////////////////////////////// INTERNALS ///////////////////////////////

  /**
    * Minimum byte array size before being subject to compression.
    */
  protected[io] val compressionLimit: Int = 200

  /**
    * Maximum compression ratio in percent. If compressed, final_size/initial_size > compressionRatioPct,
    * data is stored uncompressed.
    */
  protected[io] val compressionRatioPct: Int = 90

  /**
    * Safety limit for maximum size of compressed and decompressed data arrays. Currently 20MB.
    */
  protected[io] val maxDeflatedArraySize: Int = 20 * 1024 * 1024

  /**
    * Size of buffer to use for compression/decompression.
    */
  protected[io] val compressionBuffer: Int = 1024
  
}

/**
  * Implementation of `Compression` using the gzip compressor.
  */
trait GzipCompression extends Compression {

  override protected[this] def compress(in: ByteArrayOutputStream): OutputStream = new GZIPOutputStream(in, compressionBuffer)

  override protected[this] def decompress(in: InputStream): InputStream = new GZIPInputStream(in)

}

/**
  * Static access to [[GzipCompression]].
  */
object GzipCompression extends GzipCompression
