package com.dorviza.cloud.utilscala.akkatesting

import com.typesafe.config.Config

/**
  * Initialized from akka config
  */
class InstrumentationConf private[akkatesting](conf: Config)

/**
  * A place for keeping the keys in sync
  */
object InstrumentationConf {

  val keyRoot = "esko.testing.instrumentation"

  val extClassKey = "ext-class"
  /**
   * Gives "esko.testing.instrumentation.ext-class".
   */
  val extClassFullKey = s"$keyRoot.$extClassKey"

  /**
   * getConfig throws if the keyRoot section is absent.
   */
  def apply(conf: Config) = new InstrumentationConf(conf.getConfig(keyRoot))
}
