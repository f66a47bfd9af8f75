package com.dorviza.cloud.utilscala.aws.asdk

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, InputStream}
import java.net.URI
import java.nio.charset.StandardCharsets

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.client.RequestBuilding.{Get, Post}
import akka.http.scaladsl.model.{HttpEntity, HttpRequest, HttpResponse, _}
import akka.http.scaladsl.model.headers.RawHeader
import akka.http.scaladsl.settings.ConnectionPoolSettings
import akka.stream.stage._
import akka.stream.{Attributes, FlowShape, Inlet, Materializer, Outlet, SinkShape}
import akka.stream.scaladsl.{Broadcast, Flow, GraphDSL, Sink, Zip}
import com.amazonaws.{AmazonServiceException, _}
import com.amazonaws.auth.{AWS4Signer, AWSCredentials}
import com.amazonaws.http.{HttpMethodName, HttpResponseHandler}
import com.amazonaws.regions.Region
import com.amazonaws.util.SdkHttpUtils
import org.apache.commons.io.IOUtils

import scala.collection.JavaConverters._
import scala.concurrent.{ExecutionContext, Promise}
import scala.collection.mutable
import scala.util.{Failure, Success, Try}

/**
  * Uses the AWS SDK to authenticate Requests and handover the marshaling.
  * Other than that akka-http is used for the http-level.
  */
object AWSRequestFlow {

  def authFlow2(auth: AWSCredentials, region: Region, serviceName: String, endpointO: Option[URI] = None)(implicit system: ActorSystem, m: Materializer) = {

    //Setting up the AWS facilities
    val signer = new AWS4Signer()
    signer.setRegionName(region.getName)
    signer.setServiceName(serviceName)
    val endPoint = endpointO.getOrElse(AWSAkkaHttp.defaultEndpoint(serviceName, region))

    val applyAuth = Flow[com.amazonaws.Request[_ <: AmazonWebServiceRequest]].map { r =>
      //Here the payload is signed (AWS)
      r.setEndpoint(endPoint)
      // Signing adds headers to r and must come after setEndpoint, since the endpoint host is part
      // of what gets signed.
      signer.sign(r, auth)

      //Convert headers for akka-http; the signed content type goes on the entity, where akka-http takes it from
      val headers = r.getHeaders()
        .asScala.map { case (k, v) => RawHeader(k, v) }
        .filter(x => x.lowercaseName != "content-length" && x.lowercaseName != "host" && x.lowercaseName != "content-type")
        .toSeq
      val contentType = r.getHeaders.asScala.collectFirst { case (k, v) if k.equalsIgnoreCase("content-type") => ContentType.parse(v).right.get }
        .getOrElse(ContentTypes.NoContentType)

      //Create akka-http-request and add headers
      val addheaders = akka.http.scaladsl.client.RequestBuilding.addHeaders(headers.head, headers.tail: _*)

      // The resource path and the parameters go where the SDK sends them and signs them: a POST
      // without content carries its parameters as a form body, any other request in the query.
      val paramsAsBody = SdkHttpUtils.usePayloadForQueryParameters(r)
      val query = if (paramsAsBody) Uri.Query.Empty else Uri.Query(r.getParameters.asScala.toList.flatMap { case (k, vs) => vs.asScala.map(k -> _) }: _*)
      val uri = Uri(SdkHttpUtils.appendUri(endPoint.getPath, r.getResourcePath, true)).withQuery(query)

      if (r.getHttpMethod == HttpMethodName.GET) {
        addheaders(Get(uri))
      } else if (r.getHttpMethod == HttpMethodName.POST) {

        val contentStream: InputStream = r.getContent
        // A request without content or parameters is sent with an empty body.
        val array: Array[Byte] = if (contentStream != null) {
          IOUtils.toByteArray(contentStream)
        } else {
          Option(SdkHttpUtils.encodeParameters(r)).map(_.getBytes(StandardCharsets.UTF_8)).getOrElse(Array())
        }
        val ent = HttpEntity(if (paramsAsBody && contentType == ContentTypes.NoContentType) ContentType(MediaTypes.`application/x-www-form-urlencoded`) else contentType, array)

        addheaders(Post(uri, ent))
      } else {
        ???
      }
    }

    val mc = math.pow(2, 9)
    // The pool allows 2^9 = 512 connections and 2^15 = 32768 open requests. max-open-requests must
    // be a power of two.
    val mor = math.pow(2, 15)

    val overrider =
      s"""akka.http {
host-connection-pool {
max-connections = $mc
max-open-requests = $mor
}}"""

    val connectionHelp = ConnectionPoolSettings(overrider)
    val httpflow =
      if (endPoint.getScheme == "http") Http().newHostConnectionPool[Long](endPoint.getHost(), if (endPoint.getPort < 0) 80 else endPoint.getPort, connectionHelp)
      else Http().newHostConnectionPoolHttps[Long](endPoint.getHost(), if (endPoint.getPort < 0) 443 else endPoint.getPort, settings = connectionHelp)

    // The pool answers in the order its connections finish. Each request carries its position as
    // the context, and the responses are put back in the order of the requests.
    val up = Flow[HttpRequest].zipWithIndex
    val down = Flow[(Try[HttpResponse], Long)].statefulMapConcat { () =>
      var next = 0L
      val waiting = mutable.Map.empty[Long, HttpResponse]
      x => {
        // .get rethrows a connection-level failure, which fails the stream.
        waiting(x._2) = x._1.get
        val ready = mutable.ListBuffer.empty[HttpResponse]
        while (waiting.contains(next)) { ready += waiting.remove(next).get; next += 1 }
        ready.toList
      }
    }

    applyAuth.via(up).via(httpflow).via(down)
  }

  /**
    * A flow that has a AWS Request as input and as output either
    * the plain result or the service error returned by AWS.
    * Problems on the connection level fail the stream.
    */
  def awsPipe[A](auth: AWSCredentials, region: Region, serviceName: String, endpointO: Option[URI] = None)(implicit system: ActorSystem, ec: ExecutionContext, m: Materializer) = {

    Flow.fromGraph(GraphDSL.create() { implicit builder =>
      import GraphDSL.Implicits._

      // Cancelling either branch cancels the upstream. Zip pairs each package with its response by
      // position.
      val split = builder.add(Broadcast[AWSRequestPackage[A]](2, eagerCancel = true))
      val merge = builder.add(Zip[AWSRequestPackage[A], HttpResponse]())
      val authFlow = builder.add(authFlow2(auth, region, serviceName, endpointO))
      val filter = builder.add(Flow[AWSRequestPackage[A]].map(x => x.in))
      val postProcessing = builder.add(Flow.fromGraph(PostProcessor[A]()))

      split.out(0) ~> merge.in0
      split.out(1) ~> filter ~> authFlow ~> merge.in1
      merge.out ~> postProcessing

      FlowShape(split.in, postProcessing.outlet)
    })
  }

  def awsExec(auth: AWSCredentials, region: Region, serviceName: String, endpointO: Option[URI] = None)(implicit system: ActorSystem, ec: ExecutionContext, m: Materializer) = {

    Sink.fromGraph(GraphDSL.create() { implicit builder =>
      import GraphDSL.Implicits._

      // Results are delivered only through the promises, so the stream output is discarded.
      val sink = builder.add(Sink.ignore)
      val split = builder.add(Broadcast[AWSProcessPackage[_]](2, eagerCancel = true))
      val merge = builder.add(Zip[AWSProcessPackage[_], Either[_, AmazonClientException]]())
      val awsFlow = builder.add(awsPipe[Any](auth, region, serviceName, endpointO))
      //The result type differs per package, so the requests are passed on untyped
      val filter = builder.add(Flow[AWSProcessPackage[_]].map(_.request.asInstanceOf[AWSRequestPackage[Any]]))
      val postProcessing = builder.add(Flow[(AWSProcessPackage[_], Either[_, AmazonClientException])].map {
        case (awspp, Left(success)) =>
          awspp.resultHandle.asInstanceOf[Promise[Any]].trySuccess(success)
        case (awspp, Right(fail)) =>
          awspp.resultHandle.failure(fail)
      })

      split.out(0) ~> merge.in0
      split.out(1) ~> filter ~> awsFlow ~> merge.in1
      merge.out ~> postProcessing ~> sink

      SinkShape(split.in)
    })
  }

}

/**
  * A internal helper for message wrapping
  */
case class AWSRequestPackage[A](
                                 in: com.amazonaws.Request[_ <: AmazonWebServiceRequest],
                                 responseHandler: HttpResponseHandler[AmazonWebServiceResponse[A]],
                                 errorResponeHandler: HttpResponseHandler[AmazonServiceException])

case class AWSProcessPackage[A](request: AWSRequestPackage[A], resultHandle: Promise[A])

/**
  * Does post-processing like unmarshalling and Result wrapping.
  * Also serves as some bridge from the future into the Stream-World.
  */
case class PostProcessor[A]()(implicit ec: ExecutionContext, m: Materializer) extends GraphStage[FlowShape[(AWSRequestPackage[A], HttpResponse), Either[A, AmazonClientException]]] {

  val in = Inlet[(AWSRequestPackage[A], HttpResponse)]("aws-pp-in")
  val out = Outlet[Either[A, AmazonClientException]]("aws-pp-out")

  override val shape = FlowShape(in, out)

  override def createLogic(attributes: Attributes): GraphStageLogic =
    new GraphStageLogic(shape) {

      // null means no result is waiting to be pushed.
      private var inFlight: Either[A, AmazonClientException] = _

      // true while a response body is being read
      private var reading = false

      override def preStart(): Unit = pull(in)

      setHandler(in, new InHandler {
        override def onPush(): Unit = {
          val data = grab(in)
          reading = true

          // The whole body is gathered into memory first, because the SDK handlers read it as an
          // InputStream. The callback then brings the bytes back into the stage.
          data._2.entity.dataBytes
            .runFold(new ByteArrayOutputStream())((bar, bs) => { bar.write(bs.toArray); bar })
            .onComplete {
              case Success(bar) => callback.invoke((data._1, data._2, bar.toByteArray))
              // a body that fails while it is read fails the stage
              case Failure(e) => failure.invoke(e)
            }
        }

        // A result still being read or waiting for a pull is pushed first; pushIt then completes
        // the stage.
        override def onUpstreamFinish(): Unit = {
          if (!reading && inFlight == null) completeStage()
        }
      })

      private def pushIt(elem: Either[A, AmazonClientException]): Unit = {
        push(out, elem)
        // The next element is only pulled after a push, so at most one request is processed in
        // this stage at a time.
        if (isClosed(in)) completeStage()
        else pull(in)
      }

      private val outHandler = new OutHandler {
        override def onPull(): Unit = {
          if (inFlight != null) {
            val e = inFlight
            inFlight = null
            pushIt(e)
          }
        }
      }

      setHandler(out, outHandler)

      private val failure = getAsyncCallback[Throwable](failStage)

      private val callback = getAsyncCallback[(AWSRequestPackage[A], HttpResponse, Array[Byte])] { event =>
        val r = new com.amazonaws.http.HttpResponse(event._1.in, null)
        r.setContent(new ByteArrayInputStream(event._3))

        val status = event._2.status.intValue()
        r.setStatusCode(status)
        r.setStatusText(event._2.status.reason())
        event._2.headers.foreach(h => r.addHeader(h.name, h.value))

        // Any 2xx code goes to the result handler, e.g. 204 / 100 = 2. Anything else goes to the
        // error handler, e.g. 404 / 100 = 4.
        val elem = if (status / 100 == 2) {
          val res = event._1.responseHandler.handle(r)
          Left(res.getResult)
        } else {
          val res = event._1.errorResponeHandler.handle(r)
          Right(res)
        }

        // The callback runs inside the stage, so it may touch ports and state. It pushes at once
        // when downstream has pulled. Otherwise the result waits in inFlight for the next pull.
        reading = false
        if (isAvailable(out)) {
          pushIt(elem)
        } else {
          inFlight = elem
        }
      }
    }
}
