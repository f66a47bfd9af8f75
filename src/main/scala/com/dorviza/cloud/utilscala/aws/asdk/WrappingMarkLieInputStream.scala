package com.dorviza.cloud.utilscala.aws.asdk

import java.io.InputStream

// Delegates reading to the wrapped stream but claims mark support; mark and reset do nothing.
private class WrappingMarkLieInputStream(wrapped: InputStream) extends InputStream {
  @throws[java.io.IOException]
  override def available(): Int = wrapped.available()

  @throws[java.io.IOException]
  override def read(): Int = wrapped.read()

  /**
   * Overridden so bulk reads avoid InputStream's byte-at-a-time default.
   */
  @throws[java.io.IOException]
  override def read(b: Array[Byte], off: Int, len: Int): Int = wrapped.read(b, off, len)

  @throws[java.io.IOException]
  override def skip(n: Long): Long = wrapped.skip(n)

  override def markSupported(): Boolean = true

  override def mark(n: Int): Unit = {}

  /**
   * Does not rewind; bytes read since mark are not replayed.
   */
  override def reset(): Unit = {}
}
