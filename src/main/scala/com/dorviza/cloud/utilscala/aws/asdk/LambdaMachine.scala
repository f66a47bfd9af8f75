/*
 * Invokes a named Lambda function over Akka HTTP and returns its response body. Each call builds a
 * POST to the function's invocations path and signs it with a signer built once from the optional
 * credentials, region and endpoint. It sends the request through a connection pool whose idle
 * timeout matches the call's timeout, and it succeeds only on a 200 response.
 */
package com.dorviza.cloud.utilscala.aws.asdk

import java.net.URI

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model._
import akka.stream.Materializer
import akka.util.ByteString
import com.amazonaws.auth.{ AWSCredentialsProvider, DefaultAWSCredentialsProviderChain }
import com.amazonaws.regions.Region
import com.dorviza.cloud.core.utiljava.service.Path
import com.typesafe.config.Config

import scala.concurrent.Future
import scala.concurrent.duration._

class LambdaMachine(authO: Option[AWSCredentialsProvider] = None, regionO: Option[Region] = None,
    _endpoint: Option[URI] = None)(
    implicit val system: ActorSystem, mat: Materializer) {
  import LambdaMachine._
  import system.dispatcher

  /**
   * Taken from the actor system; it is the implicit source for the AWSConfig lookups below.
   */
  implicit val config: Config = system.settings.config

  protected val poolSettings = akka.http.scaladsl.settings.ConnectionPoolSettings(system)

  protected val http = Http(system)

  protected val signer = AWSAkkaHttp.requestSigner(AWS_SERVICE_NAME, authO, regionO, _endpoint)

  protected val lambdaToStrictTimeout = AWSConfig.lambdaToStrictTimeout

  protected val authP = authO.getOrElse(new DefaultAWSCredentialsProviderChain)

  val region: Region = regionO.getOrElse(AWSConfig.defaultRegion)

  // ---

  /** Lambda invoke (default timeout 6 minutes)
   *
   * @return The response body after strictifying.
   */
  def invoke(function: String, payload: ByteString, timeout: FiniteDuration = 6.minutes): Future[ByteString] = {
    // Setting idle timeout to the call timeout keeps a slow invocation's connection open while
    // waiting, six minutes by default.
    val settings = poolSettings.withConnectionSettings(poolSettings.connectionSettings.withIdleTimeout(timeout))
    val body = HttpEntity(payload)
    val uri = Uri(s"/2015-03-31/functions/${Path.doSafePath(function)}/invocations")
    val req = HttpRequest(HttpMethods.POST, uri, entity = body)
    for {
      r <- signer(req)
      resp <- http.singleRequest(r, settings = settings)
      success <- resp.status match {
        case StatusCodes.OK =>
          // Buffers the whole body, bounded by the configured lambda to-strict timeout.
          resp.entity.toStrict(lambdaToStrictTimeout)
        case _ =>
          // Draining the unread body frees the pooled connection; the throw then fails the
          // returned Future with the status.
          resp.discardEntityBytes()
          throw new IllegalStateException(s"lambda invocation failed $function: ${resp.status}")
      }
    } yield success.data
  }
}

object LambdaMachine {
  final val AWS_SERVICE_NAME = "lambda"
}
