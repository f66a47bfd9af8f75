package com.dorviza.cloud.utilscala.io

import org.junit.Assert._
import org.junit.Test

class SerializationTest {

  private val gzip = new GzipCompression {}

  @Test def gzipRoundTripAndConditionalCompression(): Unit = {
    val text = ("all work and no play " * 100).getBytes("UTF-8")
    assertArrayEquals(text, gzip.decompress(gzip.compress(text)))

    val (compressed, packed) = gzip.conditionalCompress(text)
    assertTrue(compressed)
    assertArrayEquals(text, gzip.decompress(packed))
    // below the size limit nothing is compressed, and the same array comes back
    val small = "tiny".getBytes("UTF-8")
    assertSame(small, gzip.conditionalCompress(small)._2)
    // random bytes do not pay
    val noise = new Array[Byte](1000)
    new java.util.Random(1).nextBytes(noise)
    assertFalse(gzip.conditionalCompress(noise)._1)
  }
}
