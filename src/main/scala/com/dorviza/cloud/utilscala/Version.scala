/*
 * Holds an organisation, a name and a revision string as one immutable value.
 */
package com.dorviza.cloud.utilscala

case class Version(org: String, name: String, rev: String)
