package com.dorviza.cloud.utilscala.io.jackson

import akka.actor.ExtendedActorSystem
import akka.serialization.SerializerWithStringManifest
import com.dorviza.cloud.utilscala.authorization.AuthContext
import com.dorviza.cloud.utilscala.io.GzipCompression

/**
  * An efficient jackson-based serializer which also compresses the payload.
  */
class JacksonSerializer(system: ExtendedActorSystem) extends SerializerWithStringManifest {
  /**
   * Every supported value gets the empty manifest, so fromBinary cannot tell types apart by
   * manifest and relies on the payload alone.
   */
  override def manifest(o: AnyRef): String = o match {
    case _: JacksonSerializable => ""
    case null => ""
    case _ => throw new IllegalArgumentException(s"Unable to create manifest for $o of type ${o.getClass}")
  }

  /**
   * Akka uses this number to choose the serializer for incoming bytes, so it must stay stable and
   * unique among registered serializers.
   */
  override val identifier: Int = 9051

  private[jackson] val schemaEvolution = new SchemaEvolution(system, jackson.objectMapper)

  private val principalContext = AuthContext()(system).principalContext

  /**
    * Jackson serialization with gzip compression, with Akka support and schema evolution registered.
    */
  private[io] val jackson: JacksonSerialization = new JacksonSerialization with GzipCompression {
    objectMapper.registerModule(new AkkaSupport(system))
    objectMapper.registerModule(schemaEvolution)
  }

  override def toBinary(o: AnyRef): Array[Byte] = o match {
    case null => Array[Byte](0)
    case x: JacksonSerializable => jackson.serialize(JacksonSerializationFormats.CBOR, x)
    case _ => throw new IllegalArgumentException(s"Unable to serialize $o of type ${o.getClass}")
  }

  override def fromBinary(bytes: Array[Byte], manifest: String): AnyRef = manifest match {
    case "" =>
      // toBinary writes null as a lone header byte
      if (bytes.length <= 1) return null
      // Deserialization runs inside principalContext.threadBind, so that binding is in place while
      // Jackson builds the object.
      principalContext.threadBind(() => jackson.deserialize[JacksonSerializable](bytes))

    case m: String => throw new IllegalArgumentException(s"Unexpected Manifest $m")
  }

  /**
    * Escape hatch for if you want to call Jackson directly!
    */
  def treeMapper: TreeObjectMapper = jackson.treeMapper
}
