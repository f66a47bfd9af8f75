/*
 * Supplies the cloud token, proxy host and service ID. EnvProvider.apply asks ControlInverter for
 * a bound implementation and falls back to a DefaultEnvProvider built from the actor system's
 * config. ConfigEnvProvider reads each value lazily from Config and throws IllegalStateException
 * when it is absent. DefaultEnvProvider adds the agent client's cloud environment as a second
 * source and caches each resolved value.
 */
package com.dorviza.cloud.utilscala.proxy

import scala.reflect.{ClassTag, classTag}

import akka.actor.ActorSystem
import com.dorviza.cloud.core.jvm.agent.client.java.AgentClient
import com.dorviza.cloud.utilscala.UtilScalaConfig
import com.dorviza.cloud.utilscala.akka.ControlInverter
import com.typesafe.config.Config

trait EnvProvider {
  def token(): EskoToken
  def proxy(): String
  def srvid(): String
}

object EnvProvider    {
  def apply()(implicit system: ActorSystem): EnvProvider =
    ControlInverter().binding[EnvProvider]()(new DefaultEnvProvider(system.settings.config))

  /**
   * The ClassTag overload below forwards the runtime class name of X here.
   */
  def bind(other : String): Config => Config = ControlInverter.classBindingConfig[EnvProvider](other)

  def bind[X <: EnvProvider: ClassTag] : Config => Config =
    bind(classTag[X].runtimeClass.getName)
}

class ConfigEnvProvider(config: Config) extends EnvProvider  {
  def this(system: ActorSystem) {
    this(system.settings.config)
  }

  /**
   * Read only on first use; a missing key yields None, so every token() call then throws.
   */
  protected lazy val _configTokenO: Option[EskoToken] = UtilScalaConfig.proxyToken(config)
  override def token(): EskoToken = _configTokenO.getOrElse(throw new IllegalStateException("unable to resolve cloud token"))

  protected lazy val _configProxyO: Option[String] = UtilScalaConfig.proxyHost(config)
  override def proxy(): String = _configProxyO.getOrElse(throw new IllegalStateException("unable to resolve cloud proxy"))

  protected lazy val _configSrvidO: Option[String] = UtilScalaConfig.proxySrvid(config)
  override def srvid(): String = _configSrvidO.getOrElse(throw new IllegalStateException("unable to resolve Service ID"))
}

class DefaultEnvProvider(config: Config) extends ConfigEnvProvider(config)    {
  def this(system: ActorSystem) {
    this(system.settings.config)
  }

  /**
   * The config value wins, and the agent is queried only when config has none; Option turns a null
   * from the agent into None.
   */
  protected def _defaultTokenO: Option[EskoToken] =
    _configTokenO orElse Option(AgentClient.instance().cloudEnv().token()).map(EskoToken(_))
  /**
   * A lazy val overriding the def resolves once; if resolution throws, the next access tries
   * again.
   */
  override       lazy val token: EskoToken        =
    _defaultTokenO getOrElse (throw new IllegalStateException("unable to resolve cloud token"))

  protected def defaultProxyO: Option[String] =
    _configProxyO orElse Option(AgentClient.instance().cloudEnv().proxy())
  override       lazy val proxy: String       =
    defaultProxyO getOrElse (throw new IllegalStateException("unable to resolve cloud proxy"))

  protected def _defaultSrvidO: Option[String] =
    _configSrvidO orElse Option(AgentClient.instance().cloudEnv().srvid())
  override       lazy val srvid: String       =
    _defaultSrvidO getOrElse (throw new IllegalStateException("unable to resolve Service ID"))
}
