package com.dorviza.webcenter.wstunnel.impl

import com.dorviza.webcenter.wstunnel.WWSTopicId

/**
 * Makes the topic id of a topic name; WWSTopicId.apply reaches it by name through
 * ScalaObjectFunction.
 */
object WWSTopicIdImpl extends java.util.function.Function[String, WWSTopicId] {
  override def apply(topicName: String): WWSTopicId = TopicId(topicName)

  /** A topic id holding its name; equal when the names are. */
  final case class TopicId(name: String) extends WWSTopicId
}
