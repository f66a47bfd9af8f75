/*
 * Matches a URI against prefix keys, longest first, retrying ws schemes as http, and reads the
 * OAuth callback object out of a JSON profile.
 */
package com.dorviza.cloud.utilscala.proxy

import scala.collection.immutable

import akka.http.scaladsl.model.Uri
import spray.json._

object OAuthProxyUtil    {
  /**
   * Longest keys come first, so the selector's find returns the most specific prefix, such as /a/b
   * before /a.
   */
  def bestMatchPrepare[T](input: Map[String, T]): immutable.Seq[(String, T)] = input.toVector.sortBy(_._1.length).reverse

  def bestMatchSelector[T](uri: Uri, list: immutable.Seq[(String, T)]): Option[T] = {
    val uriString = uri.toString()
    list
        .find(b => uriString.startsWith(b._1))
        .map(_._2)
        .orElse(if (uri.scheme.startsWith("ws"))
          bestMatchSelector(uri.copy(scheme = uri.scheme.replaceFirst("ws", "http")), list)
        else None)
  }

  def oauthCallbacks(auth: RequestAuth): Map[String, Any] = oauthCallbacks(auth.sessionProfile)

  /**
   * The leading slash yields an empty segment, which is dropped, leaving four field names to walk.
   */
  private val oldStylePathNav = "/oauth/config/fusion/callbacks".split("/").filterNot(_.isEmpty).toVector
  /**
   * Any missing or non-object step gives an empty map.
   */
  def oauthCallbacks(profile: JsValue)      : Map[String, Any] = oldStylePathNav.foldLeft(Option(profile)) {
    case (Some(jso: JsObject), field) =>
      jso.fields.get(field)
    case _                            =>
      None
  }.collect {
    case jso: JsObject => jso.fields
  }.getOrElse(Map.empty)
}
