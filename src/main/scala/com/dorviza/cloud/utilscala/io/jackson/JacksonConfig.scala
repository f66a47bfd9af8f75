/*
 * Reads an object of per-class settings from Typesafe Config into a map keyed by class name. apply
 * turns each child object into a sub-config and hands it to parseOneConfig. parseOneConfig builds
 * an optional serializer name and a deserializer holding an optional default name plus an optional
 * map of version keys to names, treating a missing path or an empty string as None. Any exception
 * while reading makes apply return an empty map, logged only at trace level.
 */
package com.dorviza.cloud.utilscala.io.jackson

import com.typesafe.config.{Config, ConfigObject}
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._

object JacksonConfig {

  val CONFIG_KEY = "esko.akka.jackson.classes"
  val SERIALIZER_KEY = "serializer"
  val DESERIALIZER_KEY = "deserializer"
  val DEFAULT_KEY = "default"
  val VERSIONS_KEY = "versions"

  val log = LoggerFactory.getLogger(classOf[JacksonConfig])

  def apply(config: Config): Map[String, JacksonConfig] = {
    try {
      val classes = config.getObject(CONFIG_KEY)
      // If any child is not an object, the cast fails and the catch drops the whole map, not just
      // that entry.
      classes.keySet.asScala
        .map(key => (key, classes.get(key).asInstanceOf[ConfigObject].toConfig))
        .map(clazzAndConfig => (clazzAndConfig._1, parseOneConfig(clazzAndConfig._1, clazzAndConfig._2)))
        .toMap
    } catch {
      case (e: Exception) =>
        log.trace("no jackson config found", e)
        Map.empty
    }
  }

  /**
   * For example, { serializer = "" } gives JacksonConfig(clazz, JacksonSerializerConfig(None),
   * JacksonDeserializerConfig(None, None)).
   */
  def parseOneConfig(clazz: String, config: Config): JacksonConfig = {
    val serializer = if (config.hasPath(SERIALIZER_KEY)) {
      val ser = config.getString(SERIALIZER_KEY)
      if (!ser.isEmpty) {
        JacksonSerializerConfig(Some(ser))
      }
      else {
        JacksonSerializerConfig(None)
      }
    }
    else {
      JacksonSerializerConfig(None)
    }
    val deserializer = if (config.hasPath(DESERIALIZER_KEY)) {
      val deser = config.getConfig(DESERIALIZER_KEY)
      val default = if (deser.hasPath(DEFAULT_KEY)) {
        val de = deser.getString(DEFAULT_KEY)
        if (!de.isEmpty)
          Some(de)
        else
          None
      } else None
      val versions = if (deser.hasPath(VERSIONS_KEY)) {
        // A non-string version value fails the cast to String, and apply then returns an empty
        // map.
        Some(deser.getObject(VERSIONS_KEY).asScala.map(versionAndClass => (versionAndClass._1, versionAndClass._2.unwrapped().asInstanceOf[String])).toMap)
      } else None
      JacksonDeserializerConfig(default, versions)
    }
    else {
      JacksonDeserializerConfig(None, None)
    }
    JacksonConfig(clazz, serializer, deserializer)
  }

}

case class JacksonConfig(
                          clazz: String,
                          serializer: JacksonSerializerConfig,
                          deserializer: JacksonDeserializerConfig
                        )

case class JacksonSerializerConfig(
                                    clazz: Option[String]
                                  )

case class JacksonDeserializerConfig(
                                      default: Option[String],
                                      versions: Option[Map[String, String]]
                                    )
