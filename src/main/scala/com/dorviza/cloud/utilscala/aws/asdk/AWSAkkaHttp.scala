package com.dorviza.cloud.utilscala.aws.asdk

import java.io.ByteArrayInputStream
import java.net.URI

import akka.actor.ActorSystem
import akka.http.scaladsl.model.headers.RawHeader
import akka.http.scaladsl.model.{ContentTypes, HttpRequest, Uri}
import akka.stream.Materializer
import com.amazonaws.DefaultRequest
import com.amazonaws.auth.{AWS4Signer, AWSCredentialsProvider, DefaultAWSCredentialsProviderChain}
import com.amazonaws.http.HttpMethodName
import com.amazonaws.internal.DefaultServiceEndpointBuilder
import com.amazonaws.regions.Region
import com.dorviza.cloud.utilscala.Refresh
import com.typesafe.config.Config

import scala.collection.JavaConverters._
import scala.concurrent.Future

/**
 * Signs akka-http requests for an AWS service with the SDK's AWS4Signer.
 */
object AWSAkkaHttp {

  /** Headers that akka-http renders itself from the request, and so are not copied back. */
  private val ownHeaders = Set("host", "content-type", "content-length")

  /** The service's https endpoint in the region. */
  def defaultEndpoint(service: String, region: Region): URI =
    new DefaultServiceEndpointBuilder(service, "https").withRegion(region).getServiceEndpoint

  /**
   * Makes the entity strict, signs the request with credentials refreshed every
   * awsauthUpdateInterval, and resolves it against the endpoint (the given one, else the
   * service's endpoint for the region).
   */
  def requestSigner(service: String, credentialsProviderO: Option[AWSCredentialsProvider], regionO: Option[Region], endpointO: Option[URI])
                   (implicit system: ActorSystem, materializer: Materializer, config: Config): HttpRequest => Future[HttpRequest] = {
    import system.dispatcher
    val region = regionO.getOrElse(AWSConfig.defaultRegion)
    val endpoint = endpointO.getOrElse(defaultEndpoint(service, region))
    val provider = credentialsProviderO.getOrElse(new DefaultAWSCredentialsProviderChain)
    val credentials = Refresh(AWSConfig.awsauthUpdateInterval)(provider.getCredentials)
    val toStrictTimeout = AWSConfig.toStrictTimeout
    val signer = new AWS4Signer()
    signer.setServiceName(service)
    signer.setRegionName(region.getName)

    req => req.entity.toStrict(toStrictTimeout).map { strict =>
      val sdkReq = new DefaultRequest[AnyRef](service)
      sdkReq.setHttpMethod(HttpMethodName.fromValue(req.method.value))
      sdkReq.setEndpoint(endpoint)
      sdkReq.setResourcePath(req.uri.path.toString)
      req.uri.query().foreach { case (k, v) => sdkReq.addParameter(k, v) }
      req.headers.foreach(h => sdkReq.addHeader(h.name, h.value))
      if (strict.contentType != ContentTypes.NoContentType) sdkReq.addHeader("Content-Type", strict.contentType.value)
      sdkReq.setContent(new WrappingMarkLieInputStream(new ByteArrayInputStream(strict.data.toArray)))
      signer.sign(sdkReq, credentials.get)

      val signed = sdkReq.getHeaders.asScala.collect {
        case (k, v) if !ownHeaders(k.toLowerCase) && !req.headers.exists(_.is(k.toLowerCase)) => RawHeader(k, v)
      }
      req.withUri(req.uri.resolvedAgainst(Uri(endpoint.toString)))
        .withHeaders(req.headers ++ signed)
        .withEntity(strict)
    }
  }
}
