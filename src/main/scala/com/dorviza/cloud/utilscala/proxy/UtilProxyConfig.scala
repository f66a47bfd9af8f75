package com.dorviza.cloud.utilscala.proxy

import com.dorviza.cloud.core.utiljava.service.api.APIVersion
import com.typesafe.config.{Config => TypesafeConfig}

/**
  * Configuration keys for the caller API version baseline
  */
object UtilProxyConfig {

  val base_key = "com.dorviza.cloud.core.utilscala.proxy"
  val caller_key = base_key + ".caller"

  val callerAPIVersionBaseline_key = caller_key + ".api-version-baseline"
  /**
   * Resolves to "com.dorviza.cloud.core.utilscala.proxy.caller.api-version-baseline"; getString
   * throws if the key is absent.
   */
  def callerAPIVersionBaseline(implicit conf: TypesafeConfig): APIVersion = APIVersion.of(conf.getString(callerAPIVersionBaseline_key))
}
