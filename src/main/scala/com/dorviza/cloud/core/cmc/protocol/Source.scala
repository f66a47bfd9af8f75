/*
 * Pairs a bind string with a source string as one immutable, comparable value.
 */
package com.dorviza.cloud.core.cmc.protocol

case class Source(bind: String, source: String)
