package com.dorviza.cloud.utilscala.io.jackson

/**
  * Exception that wraps an [[LogCode]].
  *
  */
case class LogCodeException(lc: LogCode) extends Exception(s"${lc.code}: ${lc.msg}")
