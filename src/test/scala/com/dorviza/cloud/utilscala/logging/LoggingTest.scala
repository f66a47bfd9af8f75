/*
 * Tests the logging helpers: actor logging mixins, messages that carry an MDC, and the ways an MDC
 * follows futures and threads. It also covers rebuilt children under a retry parent, request MDC
 * in routes and the access log, the access-log control header, swagger path templates, the agent
 * client and calls across class loaders. The actor classes above the test class are fixtures. Kid
 * adds unknown strings to the shared kidMessages queue, so a test can see what reached a rebuilt
 * child. GreeterImpl is loaded a second time in an isolated class loader to exercise
 * CrossInvocationHub.
 */
package com.dorviza.cloud.utilscala.logging

import java.util.concurrent.{ConcurrentLinkedQueue, Executors}

import akka.actor.{Actor, ActorRef, Props}
import akka.esko._
import akka.http.scaladsl.model.headers.RawHeader
import akka.http.scaladsl.model.{HttpRequest, HttpResponse, Uri}
import akka.http.scaladsl.server.Directives._
import akka.pattern.ask
import akka.util.Timeout
import com.dorviza.cloud.core.jvm.agent.client.java.crosscall.{CrossInvocationHub, idempotent}
import com.dorviza.cloud.core.jvm.agent.client.java.util.VeryRandom
import com.dorviza.cloud.core.jvm.agent.client.java.{AgentClient, LoggingClient, Version}
import com.dorviza.cloud.core.jvm.agent.scalaclient._
import com.dorviza.cloud.core.utiljava.core.env.EnvConstants
import com.dorviza.cloud.core.utiljava.logging.LogUtils
import com.dorviza.cloud.utilscala.TestSupport._
import com.dorviza.cloud.utilscala.logging.EskoLogging._
import org.junit.Assert._
import org.junit.Test
import org.slf4j.MDC
import org.slf4j.event.Level
import spray.json._

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.Try

/** An interface that the cross-call test sees from two class loaders. */
trait Guest { def name: String }

/**
 * The contract adapted across class loaders. Through the hub, the test expects each of two serial
 * calls to return 1, although one GreeterImpl instance called directly would give 1 and then 2.
 */
trait Greeter {
  def greet(name: String): String
  def welcome(guest: Guest): String
  @idempotent def serial(): Integer
  def refuse(): String
  def nobody(): Guest
}

class GreeterImpl extends Greeter {
  /**
   * Counter behind serial, raised by one on each call to the instance.
   */
  private var count = 0
  override def greet(name: String): String = "hello " + name
  override def welcome(guest: Guest): String = "welcome " + guest.name
  override def serial(): Integer = { count += 1; count }
  override def refuse(): String = throw new IllegalStateException("refused")
  /**
   * Returns null, so the test can check that null passes back through the hub unchanged.
   */
  override def nobody(): Guest = null
}

object LoggingTest {
  /**
   * Written by actor threads and read by the test thread, hence the concurrent queue. It lives in
   * the object so that it survives each rebuilt Kid.
   */
  val kidMessages = new ConcurrentLinkedQueue[String]()
}

class Slf4jActor extends Actor with SLF4JLoggingActor {
  def receive = { case _ => sender() ! log.getName }
}

/**
 * Replies with what it sees of the MDC: the thread's SLF4J MDC and the log's own mdc map. A
 * Status.Failure is answered with the error message and the thread's value of k.
 */
class MdcActor extends Actor with MDCAware with MDCActorLogging with EskoLoggingActor {
  def receive = {
    case "names" => sender() ! Seq(eskoLog.getName, log.mdc.getOrElse("k", "-"))
    case "mdc" => sender() ! (Option(MDC.get("k")).getOrElse("-") + "/" + log.mdc.getOrElse("k", "-"))
    case akka.actor.Status.Failure(e) => sender() ! ("failed:" + e.getMessage + "/" + MDC.get("k"))
  }
}

/**
 * Child under a retry parent; stop ends it, so the parent has to rebuild it.
 */
class Kid extends Actor with RetryChild {
  def receive = {
    case "stop" => context.stop(self)
    case "who" => sender() ! self
    case m: String => LoggingTest.kidMessages.add(m)
  }
}

class KidParent extends Actor with RetryParent {
  /**
   * retryChildRef wraps the child, and the tests expect its ref and forward to follow the current
   * instance after each rebuild.
   */
  private val kid = retryChildRef("kid", Props[Kid]).get
  def receive = {
    case "stop" => kid.ref ! "stop"
    case "ref" => sender() ! kid.ref
    case m: String => kid.forward(m)
  }
}

/** A retry parent that stashes its own messages until it is opened. */
class HoldingParent extends KidParent {
  private var open = false
  /**
   * Strings starting with held are stashed until open arrives, then replayed and echoed.
   * Everything else falls through to KidParent, and stash comes through KidParent's traits.
   */
  override def receive = ({
    case "open" => open = true; unstashAll()
    case m: String if !open && m.startsWith("held") => stash()
    case m: String if m.startsWith("held") => sender() ! m
  }: Receive).orElse(super.receive)
}

class LoggingTest {
  implicit val timeout: Timeout = Timeout(10.seconds)
  import system.dispatcher

  @Test def actorLoggingMixinsAndMessagesCarryingAnMdc(): Unit = {
    import MDCAware.Implicits._
    val actor = system.actorOf(Props[MdcActor])
    // eskoLog is named after the actor class. Without a carried MDC the log's map has no k.
    assertEquals(Seq(classOf[MdcActor].getName, "-"), await(actor ? "names"))
    assertEquals(classOf[Slf4jActor].getName, await(system.actorOf(Props[Slf4jActor]) ? "name"))
    // withMDC attaches the map to the message, and the actor sees it in both SLF4J's MDC and
    // log.mdc while handling it. The plain message that follows sees neither, so nothing carries
    // over between messages.
    assertEquals("v/v", await(actor ? ("mdc" withMDC Map("k" -> "v"))))
    assertEquals("-/-", await(actor ? "mdc"))

    // withMDC with no argument captures the thread's current MDC, here k set to current. Closing
    // mdcx restores the thread afterwards, yet the captured message still carries current.
    val mdcx = LogUtils.setMDC(Map("k" -> "current").asJava)
    val captured = try "mdc".withMDC finally mdcx.close()
    assertEquals(Some("mdc"), WithMDC.unapply[String](captured))
    // unapply checks the payload type, so a String payload does not match Integer.
    assertEquals(None, WithMDC.unapply[Integer](captured.asInstanceOf[WithMDC[Integer]]))
    assertEquals("current/current", await(actor ? captured))

    val replies = Promise[Any]()
    val asker = system.actorOf(Props(new Actor {
      def receive = {
        // PipeToWithMDCSendMdc sends the future's result together with the given map, so the actor
        // sees piped both ways.
        case "go" => Future("mdc").onComplete(new PipeToWithMDCSendMdc(actor ! _, Map("k" -> "piped")))
        case reply => replies.success(reply)
      }
    }))
    asker ! "go"
    assertEquals("piped/piped", await(replies.future))
    val failure = Promise[Any]()
    val failAsker = system.actorOf(Props(new Actor {
      def receive = {
        // localMDC sets k to f for the block, and the propagating context carries it to the
        // callback. The reply therefore holds both the exception text and f.
        case "go" => localMDC(Map("k" -> "f")) {
          Future.failed(new Exception("x")).onComplete(new PipeToWithMDCSend(actor ! _))(MDCPropagatingExecutionContextWrapper(system.dispatcher))
        }
        case reply => failure.success(reply)
      }
    }))
    failAsker ! "go"
    assertEquals("failed:x/f", await(failure.future))
  }

  @Test def retryParentRebuildsADeadChildAndDeliversAgain(): Unit = {
    val parent = system.actorOf(Props[KidParent])
    parent ! "stop"
    parent ! "again"
    val deadline = 10.seconds.fromNow
    // Polls every 20 ms for up to 10 seconds. again was sent right after stop, so it has to reach
    // the rebuilt child.
    while (!LoggingTest.kidMessages.contains("again") && deadline.hasTimeLeft()) Thread.sleep(20)
    assertTrue(LoggingTest.kidMessages.contains("again"))
  }

  @Test def retryChildRefFollowsTheRebuiltChild(): Unit = {
    val parent = system.actorOf(Props[KidParent])
    parent ! "stop"
    // who is forwarded to the kid, which answers with itself, so second is the rebuilt child. The
    // parent's ref must match it after each rebuild.
    val second = await(parent ? "who")
    assertEquals(second, await(parent ? "ref"))
    parent ! "stop"
    val third = await(parent ? "who")
    assertNotEquals(second, third)
    assertEquals(third, await(parent ? "ref"))
  }

  @Test def retryParentKeepsItsOwnStashWhenAChildDies(): Unit = {
    val parent = system.actorOf(Props[HoldingParent])
    // held is stashed by the parent itself. The child's death and rebuild must neither replay nor
    // drop that stash before open arrives.
    val held = parent ? "held"
    parent ! "stop"
    // the rebuilt child answers only after the parent has seen the first one terminate
    await(parent ? "who")
    parent ! "open"
    assertEquals("held", await(held))
  }

  @Test def mdcIsCarriedAcrossThreads(): Unit = {
    val pool = Executors.newFixedThreadPool(2)
    val wrapped = MDCPropagatingExecutionContextWrapper(ExecutionContext.fromExecutor(pool))
    val stoppable = MDCPropagatingExecutionContext.newExecutor()
    // Looked up by name, so the actor system's config must define mdc-dispatcher.
    val dispatcher = system.dispatchers.lookup("mdc-dispatcher")
    try localMDC(Map("k" -> "carried")) {
      for (ec <- Seq(wrapped, stoppable, dispatcher)) {
        assertEquals("carried", await(Future(MDC.get("k"))(ec)))
      }
      // stopIfPossible returns false for the wrapper around the test's own pool, which finally
      // shuts down instead. For newExecutor's executor it returns true and shuts that executor
      // down.
      assertFalse(MDCPropagatingExecutionContext.stopIfPossible(wrapped))
      assertTrue(MDCPropagatingExecutionContext.stopIfPossible(stoppable))
      assertTrue(stoppable.isShutdown)
    } finally pool.shutdown()
  }

  @Test def mdcHelpers(): Unit = {
    localMDC(Map("a" -> "1")) {
      appendMDC(Map("b" -> "2")) {
        // appendMDC adds to the current map only for its block and overrides existing keys; it
        // takes both Scala and Java maps.
        assertEquals(Map("a" -> "1", "b" -> "2"), copyMDC)
      }
      appendMDC(Map("b" -> "3").asJava) {
        assertEquals(Map("a" -> "1", "b" -> "3"), copyMDC)
      }
      assertEquals(Map("a" -> "1"), copyMDC)
      // transportMDC captures the map now; calling it on another thread evaluates its argument
      // with that map in place.
      val transported = transportMDC
      assertEquals("1", await(Future(transported(MDC.get("a")))(ExecutionContext.global)))
    }
    // Leaving localMDC restores the empty MDC that was there before.
    assertTrue(copyMDC.isEmpty)

    // toMDCE drops the key with a null value. mdcePut and mdceRemove return new maps and leave
    // mdce unchanged, and putting a null value removes that key. The map itself rejects put.
    val mdce = LogUtils.mdcePut(LogUtils.toMDCE(Map("x" -> "1", "n" -> null).asJava), "y", "2")
    assertEquals(Map("x" -> "1", "y" -> "2"), mdce.asScala)
    assertEquals(Map("y" -> "2"), LogUtils.mdceRemove(mdce, "x").asScala)
    assertEquals(Map("x" -> "1"), LogUtils.mdcePut(mdce, "y", null).asScala)
    assertTrue(scala.util.Try(mdce.put("z", "3")).isFailure)
    assertTrue(LogUtils.mdce().isEmpty)
    // putX sets p in the MDC and returns a closeable that removes it again.
    val putx = LogUtils.putX("p", "q")
    assertEquals("q", LogUtils.extractMDCE().get("p"))
    putx.close()
    assertNull(MDC.get("p"))

    var closed = List.empty[String]
    // Resources close in reverse order: b closes first, and because ::= prepends, closed ends up
    // as a then b.
    tryWith(new java.io.Closeable { def close() = closed ::= "a" }, new java.io.Closeable { def close() = closed ::= "b" })(())
    assertEquals(List("a", "b"), closed)
    val log = org.slf4j.LoggerFactory.getLogger("elog-test")
    assertTrue(stderrOf(log.elog(Level.WARN, "warned {}", 42)).contains("warned 42"))
  }

  @Test def requestMdcInRoutesAndTheAccessLog(): Unit = {
    // AccessLog.log adds svc to the MDC and prints one access line per request to stderr.
    // updateMDC adds route for the inner routes.
    val route = AccessLog.log(Level.INFO, Map("svc" -> "test")) {
      updateMDC(_ + ("route" -> "r1")) {
        path("mdc") {
          extractRequestContext { ctx =>
            val inner = MDC.get("route") + "," + MDC.get("svc")
            // withAkkaMdcInSlf4j evaluates its argument with the request's MDC placed in SLF4J, so
            // route reads r1 inside it as well.
            complete(withAkkaMdcInSlf4j(ctx)(inner + "," + MDC.get("route")))
          }
        } ~ path("endpoint") {
          AccessLog.augmentAccessLogMDC(Map("extra" -> "1")) {
            // The endpoint template goes out in a response header that the access log consumes;
            // the check further down shows the client never receives it.
            respondWithHeader(AccessLogApiEndpointHdr("/endpoint/{id}")) {
              complete("ok")
            }
          }
        }
      }
    }
    val port = serve(route)
    var resp: HttpResponse = null
    val printed = stderrOf {
      resp = call(HttpRequest(uri = Uri(s"http://127.0.0.1:$port/mdc")))
      call(HttpRequest(uri = Uri(s"http://127.0.0.1:$port/endpoint")))
      // Gives the access log time to print before the capture ends.
      Thread.sleep(200)
    }
    assertEquals("r1,test,r1", body(resp))
    assertTrue(printed, printed.contains(s"GET 127.0.0.1 /mdc 200"))
    assertTrue(printed, printed.contains(s"GET 127.0.0.1 /endpoint 200"))
    assertTrue(resp.headers.forall(_.name != AccessLogApiEndpointHdr.name))

    // CopyOnWriteMDCLogger returns a new logger when the map changes and the same logger when an
    // equal map is set. setMDC replaces the map, and clearMDC empties it.
    val cow = CopyOnWriteMDCLogger(system)
    val updated = cow.mdc(Map("a" -> "b"))
    assertNotSame(cow, updated)
    assertSame(updated, updated.mdc(Map("a" -> "b")))
    assertEquals(Map("c" -> "d"), updated.setMDC(Map("c" -> "d").asJava).mdc)
    assertTrue(updated.clearMDC().mdc.isEmpty)
  }

  @Test def customAccessLogControlHeader(): Unit = {
    // With activation 1 and ttl 2 the header is not active yet. After one downTick it is active,
    // and after two it no longer survives.
    val cal = CustomAccessLog(Some(Level.DEBUG), Some("/x"), activate = Some(1), ttl = Some(2))
    assertEquals(cal, CustomAccessLog.parse(CustomAccessLog.render(cal)))
    assertFalse(cal.isActive)
    assertTrue(cal.downTick.isActive)
    assertFalse(cal.downTick.downTick.survives)

    val resp = HttpResponse().withHeaders(RawHeader(CALHeader.name, cal.downTick.asHeader.value))
    // For an active header, process yields its level and uri and strips the header from the
    // response. An inactive header yields no level and stays on the response, ticked down once.
    val (out, level, uri) = CALHeader.process(resp)
    assertEquals((Some(Level.DEBUG), Some("/x")), (level, uri))
    assertTrue(CALHeader.extract(out.headers).isEmpty)
    val (kept, noLevel, _) = CALHeader.process(HttpResponse().withHeaders(cal.asHeader))
    assertEquals(None, noLevel)
    assertEquals(Seq(cal.downTick), CALHeader.extract(kept.headers).map(_.cal))
  }

  @Test def swaggerPathsToEndpointTemplates(): Unit = {
    // The basePath and its trailing slash are joined with each path. A concrete path maps to its
    // template, {id} matches one segment, and a path outside the base gives None.
    val spec = """{"basePath": "/v1/", "paths": {"/pets": {}, "/pets/{id}": {}, "/pets/{id}/toys/all": {}}}""".parseJson
    val translate = SwaggerApiTranslator(spec)
    assertEquals(Some("/v1/pets/{id}"), translate(Uri.Path("/v1/pets/12")))
    assertEquals(Some("/v1/pets/{id}/toys/all"), translate(Uri.Path("/v1/pets/7/toys/all")))
    assertEquals(None, translate(Uri.Path("/v2/pets")))
  }

  @Test def agentClientThroughTheStandIn(): Unit = {
    // SRVID is set as a system property before the agent client is first used; its cloud env and
    // log context must both report it.
    System.setProperty(EnvConstants.SRVID, "srv-1")
    val agent = AgentClient.instance()
    assertEquals("srv-1", agent.cloudEnv().srvid())
    assertEquals("srv-1", agent.logEventContext().get("srvid"))
    assertSame(agent.loggingClient(), agent.loggingClient())
    assertTrue(agent.version().name().startsWith("eccjvm-agent"))
    assertEquals("dev", Version.version().rev())

    val util = agent.utilClient()
    // The round trip must keep the leading zero byte.
    assertArrayEquals(Array[Byte](0, 1, 2, 3), util.decodeBase58(util.encodeBase58(Array[Byte](0, 1, 2, 3))))
    val random = VeryRandom.instance()
    assertNotEquals(random.veryRandom58(), random.veryRandom58())
    assertTrue(random.nextInt(5) < 5 && random.newVerySecureRandom() != null)

    val lc = LoggingClient.logClient()
    // logdata renders key=value, with maps and sequences written as JSON; logjs takes a spray
    // JsValue.
    assertEquals("n=5", lc.logdata("n", Int.box(5)).toString)
    assertEquals("""m={"a":1}""", lc.logdata("m", Map("a" -> 1)).toString)
    assertEquals("""j={"b":true}""", lc.logjs("j")(JsObject("b" -> JsTrue)).toString)
    assertEquals("""v=[1,2]""", lc.logdata("v")(Seq(1, 2)).toString)
  }

  @Test def crossInvocationAcrossClassLoaders(): Unit = {
    // The loader sees only the code locations of the test classes and the Scala library, with the
    // platform loader as its parent. GreeterImpl therefore loads again as a class unrelated to the
    // test's Greeter.
    val urls = Seq(classOf[GreeterImpl], classOf[scala.Option[_]]).map(_.getProtectionDomain.getCodeSource.getLocation)
    val loader = new java.net.URLClassLoader(urls.toArray, ClassLoader.getPlatformClassLoader)
    val implClass = loader.loadClass(classOf[GreeterImpl].getName).asInstanceOf[Class[AnyRef]]
    assertFalse(classOf[Greeter].isAssignableFrom(implClass))
    // adapt presents the foreign object as the local Greeter. Arguments such as the anonymous
    // Guest cross to the other loader, and the refusal comes back as the local
    // IllegalStateException with its message.
    val greeter = CrossInvocationHub.getInstance().adapt(classOf[Greeter], implClass, implClass.newInstance())
    assertEquals("hello you", greeter.greet("you"))
    assertEquals("welcome ann", greeter.welcome(new Guest { def name = "ann" }))
    assertEquals(1, greeter.serial().intValue)
    assertEquals(1, greeter.serial().intValue)
    assertEquals("refused", Try(greeter.refuse()).failed.get.asInstanceOf[IllegalStateException].getMessage)
    assertNull(greeter.nobody())
  }
}
