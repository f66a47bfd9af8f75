/*
 * Runs once through several library features and prints each result. It checks the roles and
 * scopes of a parsed principal set, then packs and unpacks a signed payload and round-trips a
 * repository id through its string form. Last, it serves an access-logged route on a free local
 * port, calls it once and shuts down. Every step blocks with Await, so the request is sent only
 * after the binding exists, and the client pools close before the actor system terminates.
 */
package com.dorviza.cloud.example

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.{HttpRequest, StatusCodes}
import akka.http.scaladsl.server.Directives._
import akka.stream.ActorMaterializer
import com.dorviza.cloud.core.directory.id.{DirectoryCountspace, DirectoryID, RepositoryID}
import com.dorviza.cloud.core.utiljava.authorization.predef.Check
import com.dorviza.cloud.core.utiljava.authorization.v1.StandardPrincipalContext
import com.dorviza.cloud.utilscala.akka.AdvancedDirectives.apiComplete
import com.dorviza.cloud.utilscala.encryption.QuickSign
import com.dorviza.cloud.utilscala.logging.AccessLog
import org.slf4j.event.Level

import scala.concurrent.Await
import scala.concurrent.duration._

/** A short tour of the library: authorization, signing, IDs and an access-logged route. */
object Example {
  def main(args: Array[String]): Unit = {
    implicit val system: ActorSystem = ActorSystem("example")
    implicit val materializer: ActorMaterializer = ActorMaterializer()
    import system.dispatcher

    val principals = StandardPrincipalContext.getInstance().principals("esri:/cloud.admin esri:acc1/dir.admin")
    println(s"cloud.admin may monitor: ${principals.has(Check.SystemRole.CLOUD_MONITOR)}")
    println(s"cloud.admin is a sales operator: ${principals.has(Check.SystemRole.CLOUD_SALESOPERATOR)}")
    println(s"repositories may be created in: ${principals.scope(Check.Dir.REPO_CREATE)}")

    val signer = QuickSign("example key")
    val packed = signer.pack("order 42".getBytes("UTF-8"))
    println(s"signed: $packed -> ${signer.unpack(packed).map(new String(_, "UTF-8"))}")
    // A signer built with a different key is expected to reject the packed string, so this prints
    // false, while the unpack above yields Success of the original text.
    println(s"signed by another key: ${QuickSign("other key").unpack(packed).isSuccess}")

    val repo = RepositoryID(DirectoryCountspace("dev"), 1234)
    println(s"repository id: ${repo.asString} -> ${DirectoryID(repo.asString).humanString}")

    val route = AccessLog.log(Level.INFO) {
      path("hello")(apiComplete(StatusCodes.OK, msg = "hello from the example"))
    }
    // Port 0 lets the OS pick a free port; the real port is read back from the binding's local
    // address.
    val binding = Await.result(Http().bindAndHandle(route, "127.0.0.1", 0), 10.seconds)
    val uri = s"http://127.0.0.1:${binding.localAddress.getPort}/hello"
    val answer = Await.result(Http().singleRequest(HttpRequest(uri = uri)).flatMap(_.entity.toStrict(5.seconds)), 10.seconds)
    println(s"GET /hello answered: ${answer.data.utf8String}")

    // Unbinding stops new connections first, and the pool shutdown then closes the client
    // connection that singleRequest opened, before the system itself terminates.
    Await.result(binding.unbind().flatMap(_ => Http().shutdownAllConnectionPools()), 10.seconds)
    Await.result(system.terminate(), 10.seconds)
  }
}
