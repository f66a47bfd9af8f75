package com.dorviza.cloud.core.repofabric.id

import spray.json._

/**
  * Spray protocol to use when sending and receiving ERIs
  */
trait ERIProtocol extends DefaultJsonProtocol {


  implicit object ERIFormat extends RootJsonFormat[ERI]{

    /**
      * we serialize ERIs and inheritors as string
      */
    def write(eri: ERI): JsString = JsString(eri.asString)

    /**
      * accepts a string or null, anything else is rejected
      */
    def read(js: JsValue) : ERI = js match {
      case JsString(str) =>ERI(str)
      case JsNull => null
      case illegal => throw new IllegalArgumentException("not a valid input " + illegal)
    }
  }

  /*
   explicit formats for each concrete ERI type, all sharing ERIFormat
 */
  implicit val _RootERIFormat  = ERIFormat.asInstanceOf[RootJsonFormat[RootERI]]

  /**
   * These casts add no check: read returns whatever subtype the string parses to, whatever type
   * was asked for.
   */
  implicit val _RepoERIFormat = ERIFormat.asInstanceOf[RootJsonFormat[RepoERI]]
  implicit val _INodeERIFormat = ERIFormat.asInstanceOf[RootJsonFormat[INodeERI]]
  implicit val _RelativeERIFormat = ERIFormat.asInstanceOf[RootJsonFormat[RelativeERI]]

}

/**
 * The object form allows importing ERIProtocol._ without mixing in the trait.
 */
object ERIProtocol extends ERIProtocol
