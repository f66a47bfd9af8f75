package com.dorviza.cloud.utilscala.io.jackson

import akka.actor.{ActorRef, ExtendedActorSystem}
import akka.serialization.Serialization
import com.fasterxml.jackson.core.{JsonGenerator, JsonParser}
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.{DeserializationContext, JsonDeserializer, JsonSerializer, SerializerProvider}

/**
 * Writes an ActorRef as its serialized actor path; needs no actor system.
 */
object AkkaStaticSupport extends SimpleModule("AkkaStaticSupport") {
  addSerializer(classOf[ActorRef], new JsonSerializer[ActorRef] {
    override def serialize(value: ActorRef, gen: JsonGenerator, serializers: SerializerProvider): Unit =
      gen.writeString(Serialization.serializedActorPath(value))
  })
}

/**
 * Reads an ActorRef back from its serialized path, resolved in the given actor system.
 */
class AkkaSupport(system: ExtendedActorSystem) extends SimpleModule("AkkaSupport") {
  addDeserializer(classOf[ActorRef], new JsonDeserializer[ActorRef] {
    override def deserialize(p: JsonParser, ctxt: DeserializationContext): ActorRef =
      system.provider.resolveActorRef(p.getValueAsString)
  })
}
