package com.dorviza.cloud.utilscala.io.jackson.annotations

import scala.annotation.StaticAnnotation

/**
 * Define which class to use for json deserialization.
 */
final class deserializer(
                          val clazz: Class[_]) extends StaticAnnotation
