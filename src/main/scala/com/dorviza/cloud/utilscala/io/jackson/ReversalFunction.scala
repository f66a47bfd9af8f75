package com.dorviza.cloud.utilscala.io.jackson

import com.fasterxml.jackson.databind.{DeserializationContext, JsonNode}

import scala.collection.immutable.Seq

/**
  * A function which is the inverse of the forward function (modifying the json nodes)
  */
trait ReversalFunction extends ((DeserializationContext, JsonNode) => JsonNode) {
  /**
    * The names of the _incoming_ properties.
    */
  def in: Seq[String]

  /**
    * The names of the _outgoing_ properties.
    */
  def out: Seq[String]
}
