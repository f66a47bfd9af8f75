package com.dorviza.cloud.utilscala.io.jackson.annotations

import scala.annotation.StaticAnnotation

/**
 * Define which class to use for json serialization.
 */
final class serializer(
                        val clazz: Class[_]) extends StaticAnnotation
