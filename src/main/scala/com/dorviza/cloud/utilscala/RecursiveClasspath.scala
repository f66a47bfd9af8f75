/*
 * Collects classpath URLs from a class loader and all its ancestors.
 */
package com.dorviza.cloud.utilscala

import java.net.{URLClassLoader, URL}

object RecursiveClasspath {
  @annotation.tailrec
  def recursiveClassPath(cl: ClassLoader, soFar: Seq[URL] = Nil): Seq[URL] = {
    // Each parent's URLs are prepended, so the root loader's URLs come first.
    val result = (cl match {
      case urlCl: URLClassLoader => urlCl.getURLs.toSeq
      case _ => Seq.empty
    }) ++ soFar
    cl.getParent() match {
      case null => result
      case parent => recursiveClassPath(parent, result)
    }
  }
}
