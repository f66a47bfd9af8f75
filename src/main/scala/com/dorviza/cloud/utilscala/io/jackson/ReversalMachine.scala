package com.dorviza.cloud.utilscala.io.jackson

import scala.collection.immutable.Seq

class ReversalMachine extends Function[Seq[String],Option[ReversalFunction]]{
  def apply(manifest: Seq[String]): Option[ReversalFunction] = {
    // no reversal is known for any manifest; only the test manifest is rejected
    // Seq equality compares elements in order, so any Seq holding these two entries matches,
    // whatever its concrete class.
    if (ReversalMachine.TESTMANIFEST == manifest ) {
      throw new IllegalArgumentException("this is a test code path, should not be triggered by anything else then unit test")
    } else {
      None
    }
  }
}

  object ReversalMachine {
    /** test seam - a manifest for which apply throws  */
    private[jackson] val TESTMANIFEST:Seq[String] = Seq(classOf[ReversalMachine].getCanonicalName,"")
  }
