package com.dorviza.cloud.utilscala.collections

import com.dorviza.cloud.utilscala.SuperFuture._
import akka.http.scaladsl.util.FastFuture
import com.google.common.cache.CacheLoader
import com.google.common.util.concurrent.SettableFuture

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

object AsyncCacheReloader {
  /**
    * Wraps an asynchronous loader into a CacheLoader whose reloads complete asynchronously
    *
    * @param loader - the original loader
    * @param exec - the thread pool to execute the reloader thread
    */
  def apply[K, V](loader: K => Future[V])(implicit exec: ExecutionContext): CacheLoader[K, Future[V]] = new CacheLoader[K, Future[V]] {
    def load(k: K): Future[V] = loader(k).faster
    // Guava gets a future that completes only when the loader's future does, so the refresh does
    // not block the calling thread. A failed load fails that future rather than throwing.
    override def reload(k: K, oldValue: Future[V]): SettableFuture[Future[V]] = {
      val out = SettableFuture.create[Future[V]]()
      this.load(k).onComplete {
        // Stores an already-completed future, so reads after the reload never wait.
        case Success(v) => out.set(FastFuture.successful(v))
        case Failure(e) => out.setException(e)
      }
      out
    }
  }
}
