package com.dorviza.cloud.utilscala.io.jackson

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.dataformat.cbor.CBORFactory

/**
 * A data format that Jackson reads and writes through its factory.
 */
final class Format private (val name: String, val factory: JsonFactory) {
  override def toString: String = name
}

object Format {
  val json: Format = new Format("json", new JsonFactory())
  val cbor: Format = new Format("cbor", new CBORFactory())
}
