package com.dorviza.cloud.utilscala.akka

import akka.actor._
import com.dorviza.cloud.utilscala.Reflection
import com.dorviza.cloud.utilscala.Reflection.classToClassSymbol
import com.google.common.cache.{Cache, CacheBuilder}
import com.typesafe.config._

import scala.reflect.{ClassTag, classTag}
import scala.reflect.runtime.universe._

/**
 * Akka extension for dependency injection through bindings in the configuration.
 *
 * To load the extension together with the actor system, add it to application.conf:
 * {{{
 * akka {
 *   extensions = ["com.dorviza.cloud.utilscala.akka.ControlInverter"]
 * }
 * }}}
 *
 * Bindings are read from the 'esko.akka.bindings' configuration section, see ControlInverterExt.binding.
 */
object ControlInverter extends ExtensionId[ControlInverterExt] with ExtensionIdProvider {
  def apply()(implicit system: ActorSystem): ControlInverterExt = super.apply(system)

  private[akka] val configBase = "esko.akka.bindings"

  // The quoted full symbol name of T, used as a single path element in the config.
  private[akka] def classBindingConfigSubKey[T <: AnyRef : ClassTag](implicit mirror: Mirror) = "\"" + classTag[T].runtimeClass.fullName + "\""

  private val mirror: Mirror = Reflection.mkMirror()

  def classBindingConfigKey[T <: AnyRef : ClassTag](implicit mirror: Mirror = mirror) = s"$configBase.${classBindingConfigSubKey[T]}"

  /**
   * Creates a Typesafe config configuration function to change/add the binding for type T (ControlInverterExt.binding)
   * to the specified binding class.
   * For example:
   * {{{
   * val config = ControlInverter.classBindingConfig[Settings]("com.example.MySettings")(ConfigFactory.load())
   * }}}
   */
  def classBindingConfig[T <: AnyRef : ClassTag](binding: String)(implicit mirror: Mirror = mirror): (Config) => Config =
    // Returns a new Config and leaves the one passed in unchanged.
    c => c.withValue(classBindingConfigKey[T], ConfigValueFactory.fromAnyRef(binding))

  override def lookup(): ControlInverter.type = ControlInverter

  override def createExtension(system: ExtendedActorSystem): ControlInverterExt = new ControlInverterExt(system)
}

/**
 * The extension side of the control inverter.
 */
class ControlInverterExt private[akka](system: ExtendedActorSystem) extends Extension {
  /**
   * No size limit or expiry, so a binding stays cached as long as the extension lives.
   */
  private val bindings: Cache[(Class[Any], Option[String]), AnyRef] = CacheBuilder.newBuilder().concurrencyLevel(1).build()

  private implicit val mirror: Mirror = Reflection.mkMirror(Some(system.dynamicAccess.classLoader))
  /**
   * getConfig throws if 'esko.akka.bindings' is absent, so the extension cannot be created without
   * that section.
   */
  private val bindingConfig: Config = system.settings.config.getConfig(ControlInverter.configBase)

  /**
   * Returns the instance bound to type T. Bound instances are cached per type and configuration key.
   *
   * If a key is given, it is looked up in the system configuration of the ActorSystem.
   * For example:
   * {{{
   * conf.binding[Settings](Some("my.special.settings"))(new Settings("", 9999))
   * }}}
   * Key 'my.special.settings' will be looked up in the system's configuration and, if found, its string value will be
   * used to load the corresponding class instance (if it is a 'class') or object instance (if it is an 'object').
   *
   * If no key is given, the fully qualified automatically generated key string for the specified type T will be
   * looked up in the specific ControlInverter configuration section ('esko.akka.bindings').
   * For example:
   * {{{
   * conf.binding[Settings]()(new Settings("", 9999))
   * }}}
   * In this case the fully qualified key '"com.example.SettingsBinding.Settings"' will be
   * looked up in the ControlInverter configuration section of the system's settings:
   * {{{
   * esko {
   *   akka {
   *     bindings {
   *       "com.example.SettingsBinding.Settings" = "com.example.MySettings"
   *     }
   *   }
   * }
   * }}}
   *
   * @tparam T the type of the instance to bind.
   * @param configKey      the optional configuration key to retrieve the loading information for the binding.
   * @param defaultBinding the default binding instance to use if no binding was found or loaded from the configuration.
   * @return the bound value.
   */
  def binding[T <: AnyRef : ClassTag](configKey: Option[String] = None)(defaultBinding: => T): T = {
    // Erased to the runtime class, so types differing only in type arguments share one cache
    // entry.
    val clazzA = classTag[T].runtimeClass.asInstanceOf[Class[Any]]
    val key = (clazzA, configKey)
    // The loader runs at most once per key, and its result is kept even when it is the default, so
    // later calls ignore their own default. If it throws, Guava wraps the exception and caches
    // nothing.
    bindings.get(key, () => {
      val bindingClassStr = configKey match {
        case Some(key) =>
          val systemConfig = system.settings.config
          // An explicit key is a full path in the whole system config, not relative to the
          // bindings section.
          if (systemConfig.hasPath(key)) Some(systemConfig.getString(key)) else None
        case None =>
          // Quoted so the dots in the class name stay one path element, e.g.
          // "com.example.Settings" rather than nested com, example, Settings.
          val key = ControlInverter.classBindingConfigSubKey[T]
          if (bindingConfig.hasPath(key)) Some(bindingConfig.getString(key)) else None
      }
      // A configured name that fails to load also falls back, and the by-name default is evaluated
      // only then.
      bindingClassStr.flatMap(bindingName => Reflection.classInstanceOrObjectAs[T](bindingName)(system)) getOrElse defaultBinding
    }).asInstanceOf[T]
  }
}
