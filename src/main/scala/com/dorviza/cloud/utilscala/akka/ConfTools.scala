package com.dorviza.cloud.utilscala.akka

import com.typesafe.config.{Config, ConfigValueFactory}

import scala.collection.JavaConverters._

/**
  * Provides functions to help in bootstrapping an [[akka.actor.ActorSystem]]
  * through its `com.typesafe.config.Config`.
  */
object ConfTools {
  val fullExtensionKey = "akka.extensions"

  /**
    * Update a configuration to have the given extension enabled.
    *
    * @param fqcn The fully qualified class name of the extension.
    * @param conf The original configuration
    * @return a new (or the same) Config object where the extension is enabled.
    */
  def enableExtension(fqcn: String, conf: Config): Config = {
    if (conf.hasPath(fullExtensionKey)) {
      // getStringList throws if the existing value is not a list of strings.
      val current = conf.getStringList(fullExtensionKey).asScala
      // An already listed extension returns the same Config, so entries never duplicate.
      if (current.contains(fqcn)) conf
      else {
        // Keeps the existing order. Config is immutable, so withValue yields a new instance.
        val added = current :+ fqcn
        conf.withValue(fullExtensionKey, ConfigValueFactory.fromAnyRef(added.asJava))
      }
    } else {
      conf.withValue(fullExtensionKey, ConfigValueFactory.fromAnyRef(Seq(fqcn).asJava))
    }
  }
}
