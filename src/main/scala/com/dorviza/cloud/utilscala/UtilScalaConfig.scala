/*
 * Builds proxy setting paths under one fixed root and reads each one from an implicit Typesafe
 * Config, giving None when the path is absent instead of letting getString throw.
 */
package com.dorviza.cloud.utilscala

import com.dorviza.cloud.utilscala.proxy.EskoToken
import com.typesafe.config.Config

object UtilScalaConfig {

	val utilscala_key = "com.dorviza.cloud.core.utilscala"
	/**
	 * Resulting keys: com.dorviza.cloud.core.utilscala.proxy.token, .host and .srvid.
	 */
	val utilscalaProxy_key = utilscala_key + ".proxy"
	val proxyToken_key = utilscalaProxy_key + ".token"
	val proxyHost_key = utilscalaProxy_key + ".host"
	val proxySrvid_key = utilscalaProxy_key + ".srvid"

	/**
	 * A token string that is present is wrapped in an EskoToken, so the Option here is always
	 * Some.
	 */
	def proxyToken(implicit config: Config): Option[EskoToken] = if (config.hasPath(proxyToken_key)) Option(new EskoToken(config.getString(proxyToken_key))) else None

	def proxyHost(implicit config: Config): Option[String] = if (config.hasPath(proxyHost_key)) Option(config.getString(proxyHost_key)) else None

	def proxySrvid(implicit config: Config): Option[String] = if (config.hasPath(proxySrvid_key)) Option(config.getString(proxySrvid_key)) else None

}
