/*
 * Integration tests that run the AWS helpers against a local moto server and a few small HTTP
 * servers built inside the tests. Moto starts the server lazily the first time its endpoint is
 * read, so every test that uses endpoint, config or the signed helpers shares one process. A
 * config post changes moto's behaviour for every later call, not only for the test that sends it.
 * The tests sign raw HTTP requests with AWSAkkaHttp and push marshalled KMS SDK requests through
 * the AWSRequestFlow stages, checking both results and modelled errors. They also check that
 * signing keeps paths, query parameters and request order, and read the AWSConfig defaults and the
 * S3 builder extension.
 */
package com.dorviza.cloud.utilscala.aws

import java.io.ByteArrayOutputStream
import java.net.URI
import java.util.zip.{ZipEntry, ZipOutputStream}

import akka.http.scaladsl.Http
import akka.http.scaladsl.model._
import akka.stream.scaladsl.{Sink, Source}
import akka.util.ByteString
import com.amazonaws.auth.{AWSStaticCredentialsProvider, BasicAWSCredentials}
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration
import com.amazonaws.protocol.json._
import com.amazonaws.regions.{Region, Regions}
import com.amazonaws.services.kms.model._
import com.amazonaws.services.kms.model.transform._
import com.amazonaws.services.s3.AmazonS3ClientBuilder
import com.amazonaws.http.HttpMethodName
import com.amazonaws.{AmazonClientException, AmazonServiceException, AmazonWebServiceRequest, DefaultRequest}
import com.dorviza.cloud.core.utiljava.service.io.SocketUtil
import com.dorviza.cloud.utilscala.TestSupport._
import com.dorviza.cloud.utilscala.aws.asdk.AWSConfig.Implicits._
import com.dorviza.cloud.utilscala.aws.asdk._
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Promise
import scala.concurrent.duration._
import scala.util.Try

/** moto_server on a free loopback port, started once and stopped with the JVM. */
object Moto {
  /**
   * Evaluated once, on first access. It picks a free ephemeral port and starts moto.server with
   * python3, bound to loopback on that port. The server's combined output goes to target/moto.log,
   * and a shutdown hook destroys the process. Every later access reuses the same URI.
   */
  lazy val endpoint: URI = {
    val port = SocketUtil.getAvailableRandomEphemeralPort()
    val process = new ProcessBuilder("python3", "-m", "moto.server", "-H", "127.0.0.1", "-p", port.toString)
      .redirectErrorStream(true).redirectOutput(new java.io.File("target/moto.log")).start()
    sys.addShutdownHook(process.destroy())
    val deadline = 60.seconds.fromNow
    // Polls every 200 ms while SocketUtil.available still reports the port, and stops when the
    // server has taken it or when 60 seconds pass. A timeout raises no error here.
    while (SocketUtil.available(port) && deadline.hasTimeLeft()) Thread.sleep(200)
    // A further half-second pause after the bind, because a bound port need not mean the server
    // already answers.
    Thread.sleep(500)
    new URI(s"http://127.0.0.1:$port")
  }
  /**
   * Posts the JSON to moto's /moto-api/config and blocks until the reply arrives; the status is
   * not checked. Reading endpoint here starts the server if it is not running yet.
   */
  def config(json: String): Unit =
    await(Http().singleRequest(HttpRequest(HttpMethods.POST, s"$endpoint/moto-api/config", entity = HttpEntity(ContentTypes.`application/json`, json))))
  /**
   * Static test credentials and the us-east-1 region, used both to sign requests and to build the
   * SDK clients.
   */
  val credentials = new AWSStaticCredentialsProvider(new BasicAWSCredentials("AKIDTEST", "secret"))
  val region: Region = Region.getRegion(Regions.US_EAST_1)
}

class AwsTest {
  import Moto._
  import system.dispatcher
  /**
   * Implicit config for the helpers that read settings from it, such as
   * conditionalEnableAccelerateMode in the S3 test.
   */
  implicit val config: com.typesafe.config.Config = system.settings.config

  /**
   * The signer returns a future of the signed request, built with the shared credentials, region
   * and moto endpoint. That future is awaited, and the signed request is then sent with
   * TestSupport.call.
   */
  private def signedCall(service: String, req: HttpRequest): HttpResponse =
    call(await(AWSAkkaHttp.requestSigner(service, Some(credentials), Some(region), Some(endpoint)).apply(req)))

  @Test def lambdaInvoke(): Unit = {
    // With use_docker off, moto can create and invoke the python function below without Docker.
    Moto.config("""{"lambda": {"use_docker": false}}""")
    // A signed form POST creates the IAM role whose name appears in the Role ARN of the function
    // definition.
    val role = signedCall("iam", HttpRequest(HttpMethods.POST, "/", entity = FormData("Action" -> "CreateRole", "RoleName" -> "fn-role", "Version" -> "2010-05-08",
      "AssumeRolePolicyDocument" -> """{"Version":"2012-10-17","Statement":[]}""").toEntity))
    assertEquals(StatusCodes.OK, role.status)
    // Builds an in-memory zip with one file, h.py, whose handler returns its event. Closing the
    // ZipOutputStream writes the zip's central directory, so it must happen before toByteArray.
    val zip = new ByteArrayOutputStream()
    val zos = new ZipOutputStream(zip)
    zos.putNextEntry(new ZipEntry("h.py"))
    zos.write("def handler(e, c):\n  return e\n".getBytes)
    zos.close()
    // The zip is inlined as base64 under Code.ZipFile. Handler h.handler names module h and its
    // function handler.
    val create = s"""{"FunctionName":"echo","Runtime":"python3.11","Role":"arn:aws:iam::123456789012:role/fn-role","Handler":"h.handler",
                    |"Code":{"ZipFile":"${java.util.Base64.getEncoder.encodeToString(zip.toByteArray)}"}}""".stripMargin
    assertEquals(StatusCodes.Created, signedCall("lambda", HttpRequest(HttpMethods.POST, "/2015-03-31/functions", entity = HttpEntity(ContentTypes.`application/json`, create))).status)

    // LambdaMachine invokes through its own client with the same credentials, region and endpoint.
    // Because the handler echoes its input, only a non-empty reply is checked.
    val lambda = new LambdaMachine(Some(credentials), Some(region), Some(endpoint))
    assertTrue(await(lambda.invoke("echo", ByteString("""{"a":1}"""), 30.seconds)).utf8String.nonEmpty)
    Moto.config("""{"lambda": {"use_docker": true}}""")
    // Invoking a function that was never created must fail the future, with 404 in the exception
    // message.
    assertTrue(Try(await(lambda.invoke("missing", ByteString("{}"), 30.seconds))).failed.get.getMessage.contains("404"))
  }

  @Test def signedSdkRequestsThroughAkkaHttp(): Unit = {
    // A JSON protocol for KMS-style calls: protocol version 1.1 with CBOR and Ion off. The
    // NotFoundException error code maps to its modelled class, and AWSKMSException is the fallback
    // class for all other errors.
    val protocol = new SdkJsonProtocolFactory(new JsonClientMetadata().withProtocolVersion("1.1").withSupportsCbor(false).withSupportsIon(false)
      .addErrorMetadata(new JsonErrorShapeMetadata().withErrorCode("NotFoundException").withModeledClass(classOf[NotFoundException]))
      .withBaseServiceExceptionClass(classOf[AWSKMSException]))
    // A response handler that unmarshals the whole JSON payload with the given unmarshaller.
    def handler[T](unmarshaller: com.amazonaws.transform.Unmarshaller[T, com.amazonaws.transform.JsonUnmarshallerContext]) =
      protocol.createResponseHandler(new JsonOperationMetadata().withPayloadJson(true), unmarshaller)
    val errors = protocol.createErrorResponseHandler(new JsonErrorResponseMetadata())

    // Each AWSRequestPackage bundles a marshalled SDK request with its result handler and error
    // handler. create asks for a key described as k. missing describes a key id that does not
    // exist, so it must produce the modelled error.
    val create = AWSRequestPackage[CreateKeyResult](new CreateKeyRequestProtocolMarshaller(protocol).marshall(new CreateKeyRequest().withDescription("k")),
      handler(CreateKeyResultJsonUnmarshaller.getInstance()), errors)
    val missing = AWSRequestPackage[DescribeKeyResult](new DescribeKeyRequestProtocolMarshaller(protocol).marshall(new DescribeKeyRequest().withKeyId("no-such-key")),
      handler(DescribeKeyResultJsonUnmarshaller.getInstance()), errors)
    val auth = credentials.getCredentials

    // Both packages go through one awsPipe run, cast to AWSRequestPackage[Any] so the two result
    // types fit one stream. The assertions expect results in input order, each an Either with the
    // parsed result on the Left and the error on the Right.
    val results = await(Source(List(create.asInstanceOf[AWSRequestPackage[Any]], missing.asInstanceOf[AWSRequestPackage[Any]]))
      .via(AWSRequestFlow.awsPipe[Any](auth, region, "kms", Some(endpoint))).runWith(Sink.seq))
    val created = results.head.left.get.asInstanceOf[CreateKeyResult]
    assertEquals("k", created.getKeyMetadata.getDescription)
    assertEquals("NotFoundException", results(1).right.get.asInstanceOf[AmazonServiceException].getErrorCode)

    // awsExec is a sink: each AWSProcessPackage completes its own promise, with the result or with
    // the error. The test therefore waits on the promises and not on the stream.
    val described = Promise[DescribeKeyResult]()
    val fails = Promise[DescribeKeyResult]()
    val exec = AWSRequestFlow.awsExec(auth, region, "kms", Some(endpoint))
    // Describes the key created above by its id, so the lookup must find description k.
    val found = AWSRequestPackage[DescribeKeyResult](new DescribeKeyRequestProtocolMarshaller(protocol).marshall(new DescribeKeyRequest().withKeyId(created.getKeyMetadata.getKeyId)),
      handler(DescribeKeyResultJsonUnmarshaller.getInstance()), errors)
    Source(List(AWSProcessPackage(found, described), AWSProcessPackage(missing, fails))).runWith(exec)
    assertEquals("k", await(described.future).getKeyMetadata.getDescription)
    assertTrue(Try(await(fails.future)).failed.get.isInstanceOf[AmazonClientException])

    // the request carries the content type that was signed
    import akka.http.scaladsl.server.Directives._
    // A local server that puts the request entity's content type into the description field. The
    // CreateKeyResult unmarshaller then carries that value back to the assertion.
    val echoType = serve(extractRequest(r => complete(HttpEntity(ContentTypes.`application/json`, s"""{"KeyMetadata":{"Description":"${r.entity.contentType}"}}"""))))
    val seen = await(Source.single(create.asInstanceOf[AWSRequestPackage[Any]])
      .via(AWSRequestFlow.awsPipe[Any](auth, region, "kms", Some(new URI(s"http://127.0.0.1:$echoType")))).runWith(Sink.head))
    assertEquals("application/x-amz-json-1.1", seen.left.get.asInstanceOf[CreateKeyResult].getKeyMetadata.getDescription)

    // a body that breaks off fails the stream, rather than leaving it waiting
    val cut = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress)
    // The thread accepts one connection and announces a 100-byte body but sends only one byte. It
    // then closes its output half and drains the request before closing both sockets.
    new Thread(() => {
      val socket = cut.accept()
      socket.getOutputStream.write("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: 100\r\n\r\n{".getBytes)
      socket.shutdownOutput()
      socket.getInputStream.transferTo(java.io.OutputStream.nullOutputStream())
      socket.close()
      cut.close()
    }).start()
    val broken = Try(await(Source.single(create.asInstanceOf[AWSRequestPackage[Any]])
      .via(AWSRequestFlow.awsPipe[Any](auth, region, "kms", Some(new URI(s"http://127.0.0.1:${cut.getLocalPort}")))).runWith(Sink.head), 10.seconds))
    // The truncated body must fail the stream with EntityStreamException within the 10-second
    // wait.
    assertTrue(broken.failed.get.isInstanceOf[EntityStreamException])
  }

  @Test def signedRequestsKeepPathParametersAndOrder(): Unit = {
    import akka.http.scaladsl.server.Directives._
    // the first request is answered last
    val port = serve(extractUri { uri =>
      val echo = complete(uri.toRelative.toString)
      if (uri.path.toString == "/slow") onSuccess(akka.pattern.after(1.second, system.scheduler)(scala.concurrent.Future.successful(())))(echo) else echo
    })
    // A bare SDK request for kms with a GET method, a resource path and query parameters, in the
    // form that authFlow2 takes.
    def request(path: String, params: (String, String)*): com.amazonaws.Request[_ <: AmazonWebServiceRequest] = {
      val r = new DefaultRequest[AmazonWebServiceRequest]("kms")
      r.setHttpMethod(HttpMethodName.GET)
      r.setResourcePath(path)
      params.foreach { case (k, v) => r.addParameter(k, v) }
      r
    }
    // authFlow2 signs and sends each request, and mapAsync(1) reads the bodies one at a time. The
    // expected order, slow before fast, shows that responses leave in request order despite the
    // delay.
    val answers = await(Source(List(request("/slow", "a" -> "1"), request("/fast")))
      .via(AWSRequestFlow.authFlow2(credentials.getCredentials, region, "kms", Some(new URI(s"http://127.0.0.1:$port"))))
      .mapAsync(1)(r => r.entity.toStrict(5.seconds).map(_.data.utf8String)).runWith(Sink.seq))
    assertEquals(Seq("/slow?a=1", "/fast"), answers)
  }

  @Test def awsConfigAndTheS3Builder(): Unit = {
    // AWSConfig values read through the implicit test config must equal these defaults.
    assertEquals((10.seconds, 5.minutes, 60.seconds, false),
      (AWSConfig.toStrictTimeout, AWSConfig.awsauthUpdateInterval, AWSConfig.lambdaToStrictTimeout, AWSConfig.s3Accelerate))
    // defaultRegion must follow the aws.region system property; the property stays set for the
    // rest of the JVM.
    System.setProperty("aws.region", "eu-west-1")
    assertEquals("eu-west-1", AWSConfig.defaultRegion.getName)
    // A config that sets only the accelerate key, over the test config, turns acceleration on in
    // the builder.
    val accelerated = ConfigFactory.parseString(s"${AWSConfig.key_s3Accelerate} = true").withFallback(config)
    assertTrue(AmazonS3ClientBuilder.standard().conditionalEnableAccelerateMode()(accelerated).isAccelerateModeEnabled)

    // With the plain config acceleration stays off. Path-style access keeps the bucket name out of
    // the host name, so requests reach moto's loopback address.
    val s3 = AmazonS3ClientBuilder.standard().conditionalEnableAccelerateMode()
      .withEndpointConfiguration(new EndpointConfiguration(endpoint.toString, "us-east-1"))
      .withPathStyleAccessEnabled(true).withCredentials(credentials).build()
    s3.createBucket("bucket")
    s3.putObject("bucket", "key", "stored")
    assertEquals("stored", s3.getObjectAsString("bucket", "key"))
  }
}
