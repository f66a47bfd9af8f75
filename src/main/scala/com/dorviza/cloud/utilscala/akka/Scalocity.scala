/*
 * Renders Velocity templates found by resource path. Scalocity caches one Statish per path around
 * the template that getImpl loads, and softly held values can be dropped under memory pressure and
 * reloaded on the next get. template looks the path up once and returns a function that merges a
 * VelocityContext into a string. ScalocityImpl supplies getImpl from an engine whose classpath
 * loader is ReloadingClasspathResourceLoader.
 */
package com.dorviza.cloud.utilscala.akka

import java.io.StringWriter
import java.nio.charset.StandardCharsets

import akka.actor.ActorSystem
import com.dorviza.cloud.core.utiljava.core.jvm.JVM
import com.dorviza.cloud.utilscala.Statish
import com.google.common.cache.{CacheBuilder, CacheLoader}
import org.apache.velocity.VelocityContext
import org.apache.velocity.app.VelocityEngine
import org.apache.velocity.runtime.resource.Resource
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader

object Scalocity {
  def apply()(implicit system: ActorSystem): Scalocity = ControlInverter().binding[Scalocity]()(new ScalocityImpl)
}

trait Scalocity {
  protected def getImpl(resourcePath: String): org.apache.velocity.Template
  /**
   * A cache miss calls getImpl for that path, and an exception from getImpl comes out of get
   * wrapped by the Guava cache.
   */
  private[this] val statishCache: com.google.common.cache.LoadingCache[String, Statish[org.apache.velocity.Template]] = CacheBuilder.newBuilder().softValues().build(CacheLoader.from { rp: String =>
    Statish(getImpl(rp))
  })
  def get(resourcePath: String): Statish[org.apache.velocity.Template] = statishCache.get(resourcePath)
  def template(resourcePath: String): VelocityContext => String = {
    val statish = get(resourcePath)
    // Each call of the returned function writes into a fresh StringWriter and reads the template
    // through statish() again.
    vc => {
      val sw = new StringWriter()
      statish().merge(vc, sw)
      sw.toString
    }
  }

}
class ScalocityImpl extends Scalocity {
  private val engine = {
    val temp = new VelocityEngine()
    temp.addProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute") //disable logging
    temp.setProperty("resource.loaders", "classpath,file")
    // The engine creates this loader by class name, so it needs a no-argument constructor.
    temp.setProperty("resource.loader.classpath.class", classOf[ReloadingClasspathResourceLoader].getName)
    temp.addProperty("resource.default_encoding", StandardCharsets.UTF_8.name())
    temp.init()
    temp
  }

  override protected def getImpl(resourcePath: String): org.apache.velocity.Template = engine.getTemplate(resourcePath)
}
// In debug mode resources always count as modified, so templates are reloaded on every access
class ReloadingClasspathResourceLoader extends ClasspathResourceLoader {
  val jvm = JVM.get()
  override def isSourceModified(resource: Resource): Boolean = if (jvm.debug()) {
    true
  } else {
    super.isSourceModified(resource)
  }

  override def getLastModified(resource: Resource): Long = if(jvm.debug()) {
    System.currentTimeMillis()
  } else {
    super.getLastModified(resource)
  }
}
