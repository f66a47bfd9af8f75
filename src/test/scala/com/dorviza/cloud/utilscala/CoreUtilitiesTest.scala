/*
 * JUnit checks for the Scala utility library. They cover JVM memory readings and GC listeners,
 * Statish and lazy holders, async memoizing and caches, and future helpers. They also cover keyed
 * collections, sharding, MagicConfig, a materialized-value stream, instrumentation binding, and
 * the reflection and process-kill helpers. Checks that wait on background work poll until a
 * deadline rather than sleeping a fixed time, so they finish as soon as the expected value
 * appears. Every test uses the one lazily created actor system of the companion object.
 */
package com.dorviza.cloud.utilscala

import java.io.StringReader
import java.lang.management.MemoryUsage
import java.nio.file.Files
import java.util.concurrent.{CountDownLatch, TimeUnit}
import java.util.concurrent.atomic.AtomicInteger

import _root_.akka.actor.ActorSystem
import _root_.akka.stream.ActorMaterializer
import _root_.akka.stream.scaladsl.{Keep, Sink}
import _root_.akka.util.{ByteString, Timeout}
import com.dorviza.cloud.core.utiljava.core.env.EnvUtil
import com.dorviza.cloud.core.utiljava.core.jvm.{JVM, ObservableLazy, Statish => JStatish}
import com.dorviza.cloud.utilscala.SuperFuture._
import com.dorviza.cloud.utilscala.SyncAsync._
import com.dorviza.cloud.utilscala.akkatesting.{Instrumentation, InstrumentationExt}
import com.dorviza.cloud.utilscala.collections._
import com.dorviza.cloud.utilscala.concurrent.TimedFuture._
import com.dorviza.cloud.utilscala.config.MagicConfig
import com.dorviza.cloud.utilscala.io.jackson.annotations.version
import com.dorviza.cloud.utilscala.jvm.SimpleTrueMemoryUsage
import com.dorviza.cloud.utilscala.sharding.{Entry, Shards, ValueEntry}
import com.dorviza.cloud.utilscala.streams.MaterializedValueStream
import com.google.common.cache.CacheBuilder
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.concurrent.{Await, Future, Promise}
import scala.util.{Failure, Success, Try}

object CoreUtilitiesTest {
  /**
   * The config line binds the instrumentation extension to CountingInstrumentation, which
   * instrumentationIsBoundFromConfig checks; being lazy, the system starts only when a test first
   * needs it.
   */
  lazy val system: ActorSystem = ActorSystem("core", ConfigFactory.parseString(
    "esko.testing.instrumentation.ext-class = com.dorviza.cloud.utilscala.CountingInstrumentation"))
  lazy val materializer: ActorMaterializer = ActorMaterializer()(system)

  def await[T](f: Future[T]): T = Await.result(f, 10.seconds)

  /**
   * Sets the JVM debug property only while code runs and clears it in finally, so a failing
   * assertion cannot leave later tests in debug mode.
   */
  def withDebug[T](code: => T): T = {
    System.setProperty(JVM.DEBUG, "true")
    try code finally System.clearProperty(JVM.DEBUG)
  }
}

/** Ends in killOnFailure; the test runs it in a JVM of its own. */
object FailingMain {
  /**
   * reflectionAndJvmHelpers runs this in a child JVM and requires a non-zero exit status.
   */
  def main(args: Array[String]): Unit = KillOnFailure.killOnFailure(throw new IllegalStateException("terminal"))
}

class CountingInstrumentation extends InstrumentationExt

/**
 * Gives the reflection checks an annotation value to read and three constructors to choose from:
 * (String, String), (String) and (String, Int).
 */
@version("3")
class Annotated(val name: String, val label: String) {
  def this(name: String) = this(name, "none")
  def this(name: String, count: Int) = this(name, "x" * count)
}

class CoreUtilitiesTest {
  import CoreUtilitiesTest._
  implicit def sys: ActorSystem = system
  implicit def ec: scala.concurrent.ExecutionContext = system.dispatcher

  @Test def heapReadingAndGcDrivenMemoryMetric(): Unit = {
    val mu = AdvancedJVM.getMemoryUsage.get
    assertTrue(mu.getUsed > 0)
    // With used 512, committed 1024 and max 2048, the expected 256 and 512 equal used/max and
    // used/committed, each scaled by 1024.
    val half = new MemoryUsage(0, 512, 1024, 2048)
    assertEquals(256, AdvancedJVM.computeMemoryShares(half))
    assertEquals(512, AdvancedJVM.computeCommittedMemoryShares(half))

    val gcSeen = new CountDownLatch(1)
    // The listener receives the tag given at registration; the latch counts down only for a
    // defined usage and the tag "t".
    val subscription = AdvancedJVM.registerGCListener[String]((muO, tag) => if (muO.isDefined && tag == "t") gcSeen.countDown(), "t")
    val emitted = new CountDownLatch(1)
    val usage = new SimpleTrueMemoryUsage()(system) {
      override protected def emit(m: (MemoryUsage, Int)): Unit = emitted.countDown()
    }
    try {
      // System.gc() is only a request, so each latch waits up to ten seconds; the listener is
      // unregistered and the metric stopped in finally even when a wait fails.
      System.gc()
      assertTrue(gcSeen.await(10, TimeUnit.SECONDS))
      assertTrue(emitted.await(10, TimeUnit.SECONDS))
      assertTrue(usage.metric._2 >= 0 && usage.metric._2 <= AdvancedJVM.shareBase)
    } finally {
      AdvancedJVM.unregisterGCListener(subscription)
      usage.stop()
    }
  }

  @Test def statishIsComputedOnceUnlessInDebugMode(): Unit = {
    val counter = new AtomicInteger()
    // Outside debug mode the block is evaluated once, so both calls see the same count; inside
    // withDebug it is evaluated on each call, so the values differ.
    val constant = Statish(Int.box(counter.incrementAndGet()))
    assertEquals(constant(), constant())
    assertTrue(constant.isConstant)
    val javaConstant = JStatish.statish[Integer](() => counter.incrementAndGet())
    assertEquals(javaConstant.get, javaConstant.get)

    withDebug {
      val dynamic = Statish.statish(Int.box(counter.incrementAndGet()))
      assertNotEquals(dynamic(), dynamic())
      val javaDynamic = JStatish.statish[Integer](() => counter.incrementAndGet())
      assertNotEquals(javaDynamic.get, javaDynamic.get)
      import Statish.Implicits._
      assertFalse(javaDynamic.asScala.isConstant)
      // Converting a Scala Statish to Java and back yields the same instance, not a new wrapper.
      assertSame(dynamic, dynamic.asJava[AnyRef].asScala)
    }
  }

  @Test def lazyHolders(): Unit = {
    val counter = new AtomicInteger()
    val lzy = Lazy(counter.incrementAndGet())
    // Lazy does not evaluate until first applied: option is None before and Some(1) after;
    // ObservableLazy likewise reports uninitialized until get, then keeps 2.
    assertEquals(None, lzy.option)
    assertEquals(1, lzy())
    assertEquals(Some(1), lzy.option)
    val observable = ObservableLazy.of[Integer](() => counter.incrementAndGet())
    assertFalse(observable.initialized())
    assertEquals(2, observable.get.intValue)
    assertEquals(2, observable.get.intValue)

    val refresh = Refresh(50.millis)(counter.incrementAndGet())
    val first = refresh.get
    assertEquals(first, refresh.get)
    // Sleeping past the 50 ms lifetime marks the value stale, and the next get recomputes it,
    // giving the counter's next number.
    Thread.sleep(120)
    assertFalse(refresh.valid)
    assertEquals(first + 1, refresh.get)
  }

  @Test def asyncMemoizingRetriesAndRefreshes(): Unit = {
    val calls = new AtomicInteger()
    val memo = Memoized() {
      // The first supplier call fails; later calls retry instead of keeping that failure, and the
      // first success, 2, is kept for good.
      if (calls.incrementAndGet() == 1) Future.failed(new IllegalStateException("first")) else Future.successful(calls.get)
    }
    assertTrue(Try(await(memo())).isFailure)
    val retryDeadline = 5.seconds.fromNow
    while (Try(await(memo())).isFailure && retryDeadline.hasTimeLeft()) Thread.sleep(20)
    assertEquals(2, await(memo()))
    assertEquals(2, await(memo()))

    def assertRefreshes(refresh: FiniteDuration)(supply: AtomicInteger => Future[Int]): Unit = {
      val ticks = new AtomicInteger()
      val nsm = NonStaleMemoized[Int](refresh)(supply(ticks))
      try {
        assertEquals(1, await(nsm()))
        val deadline = 5.seconds.fromNow
        while (await(nsm()) < 2 && deadline.hasTimeLeft()) Thread.sleep(20)
        assertTrue(await(nsm()) >= 2)
      } finally nsm.stop()
    }
    assertRefreshes(100.millis)(ticks => Future.successful(ticks.incrementAndGet()))
    // a supplier slower than the refresh interval still refreshes the value
    assertRefreshes(50.millis)(ticks => _root_.akka.pattern.after(150.millis, system.scheduler)(Future.successful(ticks.incrementAndGet())))

    val loads = new AtomicInteger()
    // The loader returns length*10 plus a load count, so "abc" first loads 3*10+1 = 31; refresh
    // reloads in the background, and the loop waits until 32 appears.
    val cache = CacheBuilder.newBuilder().build(AsyncCacheReloader[String, Int](k => Future(k.length * 10 + loads.incrementAndGet())))
    assertEquals(31, await(cache.get("abc")))
    cache.refresh("abc")
    val deadline = 5.seconds.fromNow
    while (await(cache.get("abc")) == 31 && deadline.hasTimeLeft()) Thread.sleep(20)
    assertEquals(32, await(cache.get("abc")))
  }

  @Test def futureHelpers(): Unit = {
    val failed: Future[Int] = Future.failed(new IllegalArgumentException("x"))
    assertTrue(await(failed.tryify).isFailure)
    assertEquals(1, await(failed.superTransform { case Failure(_) => Success(1) }))
    // A partial function that does not cover Success makes the future fail with
    // IncompleteSuperTransformation.
    assertEquals(IncompleteSuperTransformation, Try(await(Future(1).superTransform { case Failure(_) => Success(2) })).failed.get)
    assertEquals(3, await(Future(3).faster))
    implicit val timeout: Timeout = Timeout(5.seconds)
    assertEquals(4, Future(4).sync())
    // inThreadExec runs the map on the calling thread; sync blocks for the value, with the
    // implicit Timeout in scope.
    assertEquals(5, Future(5).map(_ + 0)(SyncAsync.inThreadExec).sync())

    val late = Promise[Int]()
    // The promise is never completed, so after 50 ms the future fails with the supplied exception;
    // an already completed future passes its value through.
    val timedOut = late.future.timeout(50.millis)()(new IllegalStateException("late"))
    assertEquals("late", Try(await(timedOut)).failed.get.getMessage)
    assertEquals(6, await(Future.successful(6).timeout(1.second)()()))
  }

  @Test def collections(): Unit = {
    case class Person(id: Int, name: String)
    val byId: Person => Int = _.id
    // Adding Person(1, "cid") replaces ann under id 1, and a key function not given at
    // construction still finds bob by name.
    val map = NMap(Seq(Person(1, "ann"), Person(2, "bob")), Seq(byId)) + Person(1, "cid")
    assertEquals("cid", map(byId)(1).name)
    assertEquals(Some(Person(2, "bob")), map((_: Person).name).get("bob"))
    assertEquals(Set(Person(2, "bob")), (map - (byId -> 1)).set)
    val typedEmpty: NMap[String] = NMap.empty[String]() + "a"
    assertEquals(Set("a"), typedEmpty.set)

    import MultiRegex.Rule
    // A rule prefixed with ! excludes what it matches: "abc" fits both patterns and is rejected,
    // "axe" fits only the first and is accepted; no rules match nothing, and "*" matches
    // everything.
    val rules = Seq("a.*", "!ab.*").map(Rule(_))
    assertTrue(MultiRegex(rules)("abc") == false && MultiRegex(rules)("axe"))
    assertFalse(MultiRegex(Nil)("a"))
    assertTrue(MultiRegex(Seq(Rule("*")))("anything"))

    val ignore = IgnoreBuffer.newBuilder[Int]
    ignore += 1
    ignore ++= Seq(2, 3)
    // IgnoreBuffer discards every element added, so its result is empty.
    assertTrue(ignore.result().isEmpty)
  }

  @Test def shardsPickTheClosestByXorDistance(): Unit = {
    val shards = Shards(Seq("node-a", "node-b", "node-c"))
    val key = Entry(ValueEntry.hash("some key"))
    val closest = shards.closest(key)
    // No other shard may lie at a smaller XOR distance from the key than the chosen one, and the
    // choice must not depend on the order in which the nodes are listed.
    assertTrue(shards.map.set.forall(e => (closest to key) <= (e to key)))
    assertEquals(Some(closest), shards.find(closest.hex))
    assertEquals(None, Shards.empty[String].closestOpt(key))
    assertEquals(closest, Shards(Seq("node-c", "node-b", "node-a")).closest(key))
  }

  @Test def magicConfigLaysLocalConfOverDefaultsAndResolves(): Unit = {
    val root = Files.createTempDirectory("magic")
    Files.createDirectory(root.resolve("local.conf"))
    // b.conf's x = 2 overrides a.conf's x = 1, and y resolves after the merge, so it is 2 rather
    // than 1.
    Files.write(root.resolve("local.conf").resolve("a.conf"), "x = 1\ny = ${x}\n".getBytes)
    Files.write(root.resolve("local.conf").resolve("b.conf"), "x = 2\n".getBytes)
    val config = MagicConfig.obtain(root.toFile)
    assertEquals(2, config.getInt("x"))
    assertEquals(2, config.getInt("y"))
    assertTrue(config.hasPath("esko.akka.bindings"))

    var closed = false
    // obtain must close the readers it is given; the overridden close records that it did.
    MagicConfig.obtain(Seq(new StringReader("z = 1") { override def close(): Unit = closed = true }))
    assertTrue(closed)

    System.setProperty("CORE_TEST_ENV", "prop")
    assertEquals("prop", EnvUtil.getSystemPropOrEnv("CORE_TEST_ENV"))
    assertEquals("dflt", EnvUtil.getSystemPropOrEnv("CORE_TEST_ENV_MISSING", "dflt"))
    assertEquals(None, UtilScalaConfig.proxyHost(config))
  }

  @Test def materializedValueIsEmittedOnEveryPull(): Unit = {
    val counter = new AtomicInteger()
    // Each pull emits the materialized value, so the three taken elements all equal the value
    // returned at materialization.
    val (mat, seq) = MaterializedValueStream(counter.incrementAndGet()).take(3).toMat(Sink.seq)(Keep.both).run()(materializer)
    assertEquals(Seq(mat, mat, mat), await(seq))
  }

  @Test def instrumentationIsBoundFromConfig(): Unit = {
    assertTrue(Instrumentation().isInstanceOf[CountingInstrumentation])
    val plain = ActorSystem("plain")
    // A system created without the config line gets the pass-through extension; it is terminated
    // in finally.
    try assertEquals("PassThroughInstrumentationExt", Instrumentation()(plain).getClass.getSimpleName)
    finally plain.terminate()
  }

  @Test def reflectionAndJvmHelpers(): Unit = {
    implicit val mirror = Reflection.mkMirror()
    assertEquals(Some("3"), Reflection.annotation[version](classOf[Annotated]).map(_.value))
    // The constructor is chosen by argument types: two strings pick (String, String), while a
    // String and an Int pick (String, Int), whose label is "x" repeated 3 times.
    val two = Reflection.bestMatchingConstruct(Reflection.classToClassSymbol(classOf[Annotated]))("n", "two").asInstanceOf[Annotated]
    assertEquals("two", two.label)
    assertEquals("xxx", Reflection.bestMatchingConstruct(Reflection.classToClassSymbol(classOf[Annotated]))("n", 3).asInstanceOf[Annotated].label)
    val one = Reflection.classInstanceOrObjectAs[Annotated](classOf[Annotated].getName)("n").get
    assertEquals("none", one.label)
    assertSame(MultiRegex.AllRule, Reflection.objectAs[MultiRegex.Rule](mirror.moduleSymbol(MultiRegex.AllRule.getClass)).get)
    // Asking for a String from a class of another type gives None rather than throwing.
    assertEquals(None, Reflection.classInstanceOrObjectAs[String](classOf[Annotated].getName)("n"))

    assertEquals(List(1, 2), J8Util.iterStream(List(1, 2).asJava.iterator()).iterator().asScala.toList)
    assertEquals("dev", J8Util.version(classOf[CoreUtilitiesTest]).rev)
    // When its block does not fail, killOnFailure returns the block's value.
    assertEquals(7, KillOnFailure.killOnFailure(7))
    val javaBin = new java.io.File(System.getProperty("java.home"), "bin/java").getPath
    // Starts FailingMain in a child JVM on the same classpath; stripSuffix removes the object
    // class's trailing $ to name the class that carries the static main.
    val killed = new ProcessBuilder(javaBin, "-cp", System.getProperty("java.class.path"), FailingMain.getClass.getName.stripSuffix("$"))
      .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    assertNotEquals("a terminal error ends the process with a failure status", 0, killed.waitFor())
    assertTrue(RecursiveClasspath.recursiveClassPath(new java.net.URLClassLoader(Array(new java.net.URL("file:/x/")))).nonEmpty)
  }
}
