/*
 * Holds a command's sources as an immutable, ordered sequence.
 */
package com.dorviza.cloud.core.cmc.protocol

import scala.collection.immutable

/**
 * Equality compares the sources in order.
 */
case class Command(sources: immutable.Seq[Source])
