/*
 * Checks principal parsing, scope queries, implication matrices, authorization checks, scope
 * algebra, session-profile parsing and Jackson round trips of principals. Most checks use the
 * standard principal context singleton, which is also the default context. Others build updatable
 * or constant contexts from small matrices. Deserializing Grant works only while a context is
 * bound to the thread with threadBind. OpenAuthContext and ControlInverterConfig show that an
 * AuthContext implementation can be chosen through ActorSystem config.
 */
package com.dorviza.cloud.utilscala.authorization

import akka.actor.ActorSystem
import com.dorviza.cloud.core.utiljava.authorization._
import com.dorviza.cloud.core.utiljava.authorization.jackson.{PrincipalDeserializer, PrincipalsDeserializer, QueryablePrincipalsDeserializer}
import com.dorviza.cloud.core.utiljava.authorization.predef.{Check, DefaultPrincipalContext}
import com.dorviza.cloud.core.utiljava.authorization.v1.StandardPrincipalContext
import com.dorviza.cloud.utilscala.TestSupport
import com.dorviza.cloud.utilscala.io.jackson.JacksonForScalaAkka
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test
import spray.json._

import scala.collection.JavaConverters._
import scala.util.Try

/**
 * Each field is written as its string form. Reading them back needs a principal context bound to
 * the current thread.
 */
case class Grant(
  @JsonDeserialize(converter = classOf[PrincipalDeserializer]) who: Principal[_],
  @JsonDeserialize(converter = classOf[PrincipalsDeserializer]) all: Principals,
  @JsonDeserialize(converter = classOf[QueryablePrincipalsDeserializer]) queryable: QueryablePrincipals)

/**
 * Implies esai:/everything from esri:/open. authContextIsBoundThroughConfig installs it through
 * config.
 */
class OpenAuthContext extends AuthContext {
  override val principalContext: ScalaPrincipalContext = new PrincipalContext with ScalaPrincipalContext {
    override def matrix(): QueryMatrix = QueryMatrix.of(Map("esri:/open" -> "esai:/everything").asJava)
    override protected def jsonContext() = JacksonForScalaAkka.sharedObjectMapper
  }
}

class AuthorizationTest {
  private val standard = StandardPrincipalContext.getInstance()

  @Test def parsePrincipals(): Unit = {
    // Each text must parse to the listed class and print back unchanged. "zzz:what" is accepted as
    // OtherPrincipal, while "Bad:x" is rejected.
    val expected = Seq(
      "efi:acc1/f" -> classOf[FeaturePrincipal], "eli:acc1/l" -> classOf[LicensePrincipal],
      "esai:acc1/a" -> classOf[SystemAbilityPrincipal], "esri:acc1/dir.admin" -> classOf[SystemRolePrincipal],
      "esi:svc" -> classOf[ServicePrincipal], "del:svc:data" -> classOf[DelegatedPrincipal],
      "grant:g" -> classOf[GrantPrincipal], "okta:dom/id" -> classOf[OktaPrincipal], "oauth:dom/id" -> classOf[OAuthPrincipal],
      "Role:repo/r" -> classOf[RepositoryRolePrincipal], "ersri:repo/r" -> classOf[RepositorySystemRolePrincipal],
      "plain" -> classOf[ResourcePrincipal], "zzz:what" -> classOf[OtherPrincipal])
    for ((text, clazz) <- expected) {
      val p = Principal.of(text)
      assertEquals(text, clazz, p.getClass)
      assertEquals(text, p.asString())
    }
    assertTrue(Try(Principal.of("Bad:x")).isFailure)
    // The class form adds the class's prefix, giving the same principal as the full text.
    assertEquals(Principal.of("esri:acc1/dir.admin"), Principal.of(classOf[SystemRolePrincipal], "acc1/dir.admin"))
    assertEquals(("dom", "id"), { val o = OktaPrincipal.of("dom", "id"); (o.oktaDomain, o.oktaId) })
    assertEquals(("dom", "id"), { val o = OAuthPrincipal.of("dom", "id"); (o.opDomain, o.opId) })
    assertEquals(("svc", "data"), { val d = DelegatedPrincipal.of("svc", "data"); (d.serviceId, d.serviceData) })
    // Splits on whitespace and keeps the order.
    assertEquals(List("esi:a", "efi:b/c"), Principals.of("esi:a efi:b/c").raw().asScala)
  }

  @Test def queriesAndTheImplicationMatrix(): Unit = {
    // \k<scope> marks where a binding goes. Resolving with acc9 gives esri:acc9/dir.admin, and
    // resolveAll leaves the scope empty.
    val query = ScopeQuery.of("esri:\\k<scope>/dir.admin")
    assertEquals(Principal.of("esri:acc9/dir.admin"), query.resolve(Binding.of("acc9")))
    assertTrue(query.bind(Binding.of("acc9")).anyOf().contains(Principal.of("esri:acc9/dir.admin")))
    assertEquals(Principal.of("esri:/dir.admin"), query.resolveAll())
    // A matching principal yields a scope holding its binding. An unscoped one yields ALL, and a
    // different role yields NONE.
    assertEquals(Set(Binding.of("acc9")), ScalaScopeSpec.unapply(query.eval(Principal.of("esri:acc9/dir.admin"))).get)
    assertEquals(Scopes.ALL, query.eval(Principal.of("esri:/dir.admin")))
    assertEquals(Scopes.NONE, query.eval(Principal.of("esri:acc9/other")))
    assertEquals(query, ScopeQuery.fromFeatureString(classOf[SystemRolePrincipal], "dir.admin"))
    assertEquals(Principal.of("esi:x"), PrincipalQuery.of("esi:x"))
    // A plain principal query accepts no placeholder.
    assertTrue(Try(PrincipalQuery.of("esi:\\k<scope>/x")).isFailure)

    val matrix = QueryMatrix.of(Map("esri:/a" -> "esri:/b esai:/x", "esri:/b" -> "esai:/y").asJava)
    // Implication is transitive: a implies b and x, and b implies y, so a yields {b, x, y}. y
    // implies nothing.
    assertEquals(Set("esri:/b", "esai:/x", "esai:/y"), matrix.implied(Principal.of("esri:/a")).map[String](_.asString()).toSet.asScala)
    assertTrue(matrix.implied(Principal.of("esai:/y")).isEmpty)
    val mutual = QueryMatrix.of(Map("esri:/a" -> "esri:/b esai:/fa", "esri:/b" -> "esri:/a esai:/fb").asJava)
    // The a↔b cycle still ends, and b's result includes b itself by way of a.
    assertEquals(Set("esri:/a", "esri:/b", "esai:/fa", "esai:/fb"), mutual.implied(Principal.of("esri:/b")).map[String](_.asString()).toSet.asScala)
  }

  @Test def authorizationChecks(): Unit = {
    val admin = standard.principals("esri:acc1/dir.admin")
    // The admin's acc1 binding carries into the implied check, so only acc1 is covered.
    assertEquals(Some(Set(Binding.of("acc1"))), ScalaScopeSpec.unapply(admin.scope(Check.Dir.REPO_CREATE)))
    assertTrue(admin.scope(Check.Dir.REPO_CREATE).covers(Binding.of("acc1")))
    assertFalse(admin.scope(Check.Dir.REPO_CREATE).covers(Binding.of("acc2")))

    val cloudAdmin = standard.principals("esri:/cloud.admin")
    assertTrue(cloudAdmin.has(Check.SystemRole.CLOUD_INSPECTOR))
    assertTrue(cloudAdmin.hasAllOf(List[HasQuery[_]](Check.SystemRole.CLOUD_MONITOR, Check.SystemTasks.CANARY).asJava))
    assertFalse(standard.principals("esri:/cloud.demo").has(Check.SystemRole.CLOUD_ADMIN))
    assertTrue(standard.principals("esri:/cloud.demo").hasAnyOf(List[HasQuery[_]](Check.SystemRole.CLOUD_ADMIN, Check.SystemRole.CLOUD_DEMO).asJava))
    assertTrue(admin.exists(Check.SystemRole.DIR_ADMIN) && !cloudAdmin.exists(Check.SystemRole.DIR_ADMIN))
    // An ability held with no scope covers ALL. A principal that never implies the check gets
    // NONE.
    assertEquals(Scopes.ALL, standard.principals("esai:/dir/repo/create").scope(Check.Dir.REPO_CREATE))
    assertEquals(Scopes.NONE, cloudAdmin.scope(Check.Dir.REPO_CREATE))
    // all() includes implied principals, while session() holds only the given ones.
    assertTrue(cloudAdmin.all().size > cloudAdmin.session().size)
    assertTrue(cloudAdmin.allTypeQuery(classOf[SystemAbilityPrincipal]).toList.contains(Check.SystemTasks.CANARY))
    assertEquals("esri:/cloud.admin", cloudAdmin.unbind().asString())

    assertSame(standard, DefaultPrincipalContext.getContext())
    val updatable = PrincipalContextUpdatable.of()
    assertFalse(updatable.principals("esri:/a").has(Principal.of("esai:/z")))
    // update replaces the matrix, and the principal sets built afterwards see the new implication.
    updatable.update(QueryMatrix.of(Map("esri:/a" -> "esai:/z").asJava))
    assertTrue(updatable.principals("esri:/a").has(Principal.of("esai:/z")))
    // During the closure the updatable context is the default, and threadBind returns the
    // closure's result.
    assertSame(updatable, updatable.threadBind(() => DefaultPrincipalContext.getContext()))
    assertTrue(PrincipalContextConstant.of(QueryMatrix.of(Map("esri:/a" -> "esai:/z").asJava)).principals("esri:/a").has(Principal.of("esai:/z")))
  }

  @Test def scopeAlgebra(): Unit = {
    // Evaluates DIR_ADMIN for each binding and folds the results with union. The match only names
    // the first result.
    def spec(bindings: String*) = Check.SystemRole.DIR_ADMIN.eval(Principal.of("esri:" + bindings.head + "/dir.admin")) match {
      case first => bindings.tail.foldLeft(first)((s, b) => s.union(Check.SystemRole.DIR_ADMIN.eval(Principal.of(s"esri:$b/dir.admin"))))
    }
    val ab = spec("a", "b")
    val bc = spec("b", "c")
    // {a,b} ∪ {b,c} = {a,b,c} and {a,b} ∩ {b,c} = {b}. ALL absorbs in union and is neutral in
    // intersect, and NONE absorbs in intersect.
    assertEquals(Some(Set(Binding.of("a"), Binding.of("b"), Binding.of("c"))), ScalaScopeSpec.unapply(ab.union(bc)))
    assertEquals(Some(Set(Binding.of("b"))), ScalaScopeSpec.unapply(ab.intersect(bc)))
    assertEquals(Scopes.ALL, ab.union(Scopes.ALL))
    assertEquals(ab, ab.intersect(Scopes.ALL))
    assertEquals(Scopes.NONE, ab.intersect(Scopes.NONE))
    assertTrue(Scopes.ALL.covers(Binding.of("any")) && !Scopes.NONE.covers(Binding.of("any")))
    // Each binding is substituted into the query. The result is sorted because its order is not
    // fixed.
    assertEquals(List(Principal.of("esri:a/dir.admin"), Principal.of("esri:b/dir.admin")),
      ab.resolve(List[PrincipalQuery[_]](Check.SystemRole.DIR_ADMIN).asJava).asScala.sortBy(_.asString()))
    // ALL comes out as Some of an empty set, so an empty set from unapply means all and not none.
    assertEquals(Some(Set.empty), ScalaScopeSpec.unapply(Scopes.ALL))
  }

  @Test def principalsFromASessionProfile(): Unit = {
    val ctx = AuthContext()(TestSupport.system).principalContext
    val profile = """{"id":"u","prpl":"esri:/cloud.admin esi:svc"}"""
    // The "prpl" field is read as space-separated principals from a String, bytes or a parsed
    // JsValue. Implications such as cloud.admin → CLOUD_MONITOR still apply.
    assertTrue(ctx.principalsFromSessionProfile(profile).has(Check.SystemRole.CLOUD_MONITOR))
    assertTrue(ctx.principalsFromSessionProfile(profile.getBytes("UTF-8")).has(Principal.of("esi:svc")))
    assertTrue(ctx.principalsFromSessionProfile(profile.parseJson).has(Check.SystemRole.CLOUD_ADMIN))
    // A profile without "prpl" gives an empty session.
    assertTrue(ctx.principalsFromSessionProfile("""{"id":"u"}""".parseJson).session().isEmpty)
    assertTrue(ctx.principals(Some(JsString("esi:svc"))).has(Principal.of("esi:svc")))
    assertTrue(ctx.principals(List[Principal[_]](Principal.of("esi:x"))).has(Principal.of("esi:x")))
    // A JsString is accepted but a number is not.
    assertTrue(Try(ctx.principals(JsNumber(1))).isFailure)
    import AuthContext.Implicits._
    // The implicits let a Scala List be passed where a Java collection is expected.
    assertTrue(ctx.principals("esi:x").hasAnyOf(List[HasQuery[_]](Principal.of("esi:x"))))
  }

  @Test def principalsAsJsonStrings(): Unit = {
    val mapper = JacksonForScalaAkka.sharedObjectMapper
    val grant = Grant(Principal.of("esi:svc"), Principals.of("efi:a/b esi:c"), standard.principals("esri:/cloud.demo"))
    val json = mapper.writeValueAsString(grant)
    // Fields come out in alphabetical order, each as its string form.
    assertEquals("""{"all":"efi:a/b esi:c","queryable":"esri:/cloud.demo","who":"esi:svc"}""", json)
    // With no context bound to the thread, deserialization fails.
    assertTrue(Try(mapper.readValue(json, classOf[Grant])).isFailure)
    val back = standard.threadBind(() => mapper.readValue(json, classOf[Grant]))
    assertEquals(grant.who, back.who)
    assertEquals(grant.all.raw(), back.all.raw())
    // Deserializing under the standard context restores implications, such as cloud.demo →
    // CLOUD_DEMO.
    assertTrue(back.queryable.has(Check.SystemRole.CLOUD_DEMO))
  }

  @Test def authContextIsBoundThroughConfig(): Unit = {
    // The shared system gets the standard implications, so cloud.admin implies SYSTEMADMIN.
    assertTrue(AuthContext()(TestSupport.system).principalContext.principals("esri:/cloud.admin").has(Check.Repo.SYSTEMADMIN))
    // The config binds AuthContext to OpenAuthContext by class name. The custom system is
    // terminated in finally.
    val custom = ActorSystem("auth", ControlInverterConfig.bind[AuthContext](classOf[OpenAuthContext].getName))
    try assertTrue(AuthContext()(custom).principalContext.principals("esri:/open").has(Principal.of("esai:/everything")))
    finally custom.terminate()
  }
}

/**
 * Builds a config from ConfigFactory.load() where type T is bound to the named class. The ClassTag
 * lets classBindingConfig derive the key from T.
 */
object ControlInverterConfig {
  def bind[T <: AnyRef : scala.reflect.ClassTag](name: String) =
    com.dorviza.cloud.utilscala.akka.ControlInverter.classBindingConfig[T](name).apply(ConfigFactory.load())
}
