package com.dorviza.cloud.utilscala.config

import java.io.{File, Reader}
import java.nio.charset.StandardCharsets._
import java.nio.file.{Files, Path}
import java.util.stream.Collectors

import com.typesafe.config.{Config, ConfigFactory}

import scala.collection.JavaConverters._

/**
 * This is able to load a manual selection of config files first, then the application defaults,
 * then the reference defaults.
 *
 * Typical usage:
 * {{{
 * MagicConfig.obtain()
 *
 * }}}
 * This first looks for the directory <code>local.conf</code>, to find the files to use.
 * If that directory doesn't exist, it just uses the defaults.
 *
 */
object MagicConfig {

  /**
   * Shortcut for parsing configs from a standard directory. It will look for the folder <code>local.conf</code>,
   * after which it uses {@link #obtain(java.nio.file.Path)}.
   *
   * @return the merged config
   */
  def obtain(root: File = new File(".")): Config = obtain(root.toPath)

  /**
   * Reads all the config files inside the given directory. The files are read in order and later ones override earlier ones.
   *
   * @param path the folder that contains the configs. If the folder does not exist, no additional configs are read.
   * @return the merged config
   */
  def obtain(path: Path): Config = {
    val folder = path.resolve("local.conf")
    // A missing folder, or a plain file named local.conf, yields only the defaults.
    val configs = if (!Files.isDirectory(folder)) Seq.empty[Path] else {
      val stream = Files.list(folder)
      try {
        // Only .conf files count, ordered by the path's text compareTo, not numerically:
        // "10-a.conf" sorts before "2-b.conf", so "2-b.conf" wins on conflicts.
        stream.filter(_.getFileName.toString.endsWith(".conf"))
          .collect(Collectors.toList[Path]).asScala.sortWith(_.compareTo(_) < 0)
      } finally {
        // The stream from Files.list holds an open directory handle until closed.
        stream.close()
      }
    }
    obtain(configs.map(Files.newBufferedReader(_, UTF_8)))
  }

  /**
   * Use the given resources by priority: each one overrides the ones before it, and all override the defaults.
   * This is mostly a helper function, it is advised to use the parameterless [[obtain()]] whenever possible.
   * @param iter the additional configs to read (will be closed)
   * @return the merged config file
   */
  def obtain(iter: TraversableOnce[Reader]): Config = {
    // first load the default config stack, then lay each extra config over it
    val init = ConfigFactory.load()
    iter.foldLeft(init) {
      // Each parsed file falls back to the stack built so far, so a later file's keys override
      // earlier files and the defaults.
      case (current, reader) => try ConfigFactory.parseReader(reader).withFallback(current) finally reader.close()
    }.resolve()
  }
}
