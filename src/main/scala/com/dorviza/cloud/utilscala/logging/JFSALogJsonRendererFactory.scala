package com.dorviza.cloud.utilscala.logging

import java.util.function.Function

import com.dorviza.cloud.core.jvm.agent.client.java.LogJsonRendererFactory
import com.dorviza.cloud.utilscala.io.jackson.JacksonForScalaAkka
import spray.json._

/**
  * An implementation of [[LogJsonRendererFactory]] that renders spray-json values compactly and anything else using JacksonForScalaAkka
  */
class JFSALogJsonRendererFactory extends LogJsonRendererFactory {
  /**
   * JsValue is matched first so spray-json values render compactly instead of going through
   * Jackson.
   */
  override def jsonRenderer(): Function[Object, String] = {
    case jsValue: JsValue => jsValue.compactPrint
    case other        => JacksonForScalaAkka.sharedObjectMapper.writeValueAsString(other)
  }
}
