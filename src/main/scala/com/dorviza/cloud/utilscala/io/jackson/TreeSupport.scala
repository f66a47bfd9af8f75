package com.dorviza.cloud.utilscala.io.jackson

import com.fasterxml.jackson.core.{JsonParser, TreeNode}
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.{DeserializationContext, JsonDeserializer, JsonNode}

/**
 * Lets Jackson read a value declared as a plain [[TreeNode]], as a JsonNode tree.
 */
object TreeSupport extends SimpleModule("TreeSupport") {
  addDeserializer(classOf[TreeNode], new JsonDeserializer[TreeNode] {
    override def deserialize(p: JsonParser, ctxt: DeserializationContext): TreeNode = p.readValueAsTree[JsonNode]()
  })
}
