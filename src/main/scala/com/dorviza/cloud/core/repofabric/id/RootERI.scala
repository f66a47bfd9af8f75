package com.dorviza.cloud.core.repofabric.id

import scala.collection.immutable.Seq

/**
  * Base class for all absolute IDs (ERIs starting with 'eri://')
  */
trait RootERI extends ERI {

  override def root: RootERI = this

  /**
   * A root carries no path; a RelativeERI builds its path by appending names onto this empty list.
   */
  override def pathSegments: Seq[Nothing] = Nil
}
