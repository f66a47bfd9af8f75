package com.dorviza.cloud.utilscala.io.jackson

import com.fasterxml.jackson.databind.JsonNode

/**
 * JacksonSerializable to wrap any JsonNode
 */ 
case class NodeWrap(node : JsonNode) extends JacksonSerializable
