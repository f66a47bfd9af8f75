package com.dorviza.cloud.utilscala.io.jackson

/**
  * MsgCode is text (String)
  */
case class MsgLogCode(msg:String)(override val code: String) extends LogCode
