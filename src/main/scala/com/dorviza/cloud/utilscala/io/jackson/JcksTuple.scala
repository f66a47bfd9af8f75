package com.dorviza.cloud.utilscala.io.jackson

import scala.collection.immutable.Seq

/**
 * Convert a heterogeneous sequence whose values are JacksonSerializable to json. 
 */
case class JcksTuple(t : Seq[JacksonSerializable]) extends JacksonSerializable
