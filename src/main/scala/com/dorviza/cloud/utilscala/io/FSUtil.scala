/*
 * Offers filesystem helpers that block: one creates a directory holding a .gitignore that matches
 * everything, the other deletes a whole tree depth-first. Both run inside
 * scala.concurrent.blocking, which lets a pool running them compensate for the blocked thread.
 */
package com.dorviza.cloud.utilscala.io

import java.io.{BufferedWriter, IOException}
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.{FileVisitResult, Files, Path, SimpleFileVisitor}

import scala.concurrent.{blocking => doBlocking}

object FSUtil {

  def gitIgnoredDirectory(dir: Path): Path = {
    doBlocking {

      // The .gitignore is written only when the directory is newly created; an existing directory
      // is returned unchanged.
      if (!Files.exists(dir)) {
        Files.createDirectories(dir)

        //Make sure that this will be ignored
        val writer: BufferedWriter = Files.newBufferedWriter(dir.resolve(".gitignore"))
        try {
          writer.write("*")
        } finally {
          writer.close()
        }
      }
    }
    dir
  }

  def recursiveDelete(p: Path): Unit = doBlocking {
    Files.walkFileTree(p, new SimpleFileVisitor[Path] {
      override def visitFile(path: Path, attr: BasicFileAttributes): FileVisitResult = {
        if (!attr.isDirectory) {
          Files.delete(path)
        }
        FileVisitResult.CONTINUE
      }

      // This runs after every entry inside has been visited, so the directory is already emptied
      // when it is deleted.
      override def postVisitDirectory(dir: Path, exc: IOException): FileVisitResult = {
        Files.delete(dir)
        FileVisitResult.CONTINUE
      }

      override def visitFileFailed(path: Path, exc: IOException): FileVisitResult =
        FileVisitResult.SKIP_SUBTREE
    })
  }
}
