package com.dorviza.cloud.utilscala.io.jackson.annotations

import scala.annotation.StaticAnnotation

/**
 * Define the version number that should explicitly be set in the generated json.
 */
final class version(val value: String) extends StaticAnnotation
