package com.dorviza.cloud.utilscala.io.jackson

/**
  * Marker interface to signal that a class can be converted to json by jacksonserializers.
  */
trait JacksonSerializable extends Serializable
