/*
 * Uses runtime Scala reflection to read a class annotation back as a real annotation instance, and
 * to build an object of a class, or fetch a singleton, typed as a wanted class. Every method
 * resolves symbols through an implicit Mirror, usually made by mkMirror. Construction starts from
 * a name in the String classInstanceOrObjectAs, which tries the class first and the named module
 * second. The class path checks that the class has the target type, picks a constructor through
 * bestMatchingConstruct and matches, and falls back to the companion object through objectAs.
 */
package com.dorviza.cloud.utilscala

import com.google.common.primitives.Primitives
import org.slf4j.LoggerFactory

import scala.language.implicitConversions
import scala.reflect.ClassTag
import scala.reflect.runtime.universe._
import scala.util.Try

object Reflection {

  private val log = LoggerFactory.getLogger(this.getClass)

  //
  // Implicit conversion from classes to class symbols
  //

  implicit def classToClassSymbol(clazz: Class[_])(implicit mirror: Mirror) = mirror.classSymbol(clazz)

  //
  // Look for annotations on classes
  //

  def annotation[T <: scala.annotation.Annotation: ClassTag](clazz: ClassSymbol)(implicit mirror: Mirror): Option[T] = {

    val annotationClassSymbol = mirror.classSymbol(implicitly[ClassTag[T]].runtimeClass)
    val annotationType = annotationClassSymbol.toType

    // Matching uses exact type equality, so a subclass of the annotation type is not found.
    clazz.annotations
      .find(_.tree.tpe == annotationType)
      .map(annot => {
        val annoClassMirror = mirror.reflectClass(annotationClassSymbol)
        val constructorMethodSymbol = annotationClassSymbol.primaryConstructor.asMethod
        val constructorMirror = annoClassMirror.reflectConstructor(constructorMethodSymbol)

        // constant arguments of the annotation, class literals turned into runtime classes
        val args = annot.tree.children.tail
          .map(_.productElement(0).asInstanceOf[Constant].value)
          .map({
            case tref: TypeRefApi => mirror.runtimeClass(tref.erasure)
            case exti: ExistentialTypeApi => mirror.runtimeClass(exti.underlying)
            case e => e
          })

        constructorMirror.apply(args: _*).asInstanceOf[T]
      })
  }

  def annotation[T <: scala.annotation.Annotation: ClassTag](clazz: Class[_])(implicit mirror: Mirror): Option[T] = {
    annotation(clazz.asClass)
  }

  //
  // Mirrors and reflective construction of classes and objects
  //

  def mkMirror(cl: Option[ClassLoader] = None): Mirror =
    // With no loader given, the thread's context class loader is used.
    scala.reflect.runtime.universe.runtimeMirror(cl.getOrElse(Thread.currentThread().getContextClassLoader))

  /**
   * Among the constructors whose parameters fit some subset of args, the one with the most
   * parameters wins. For example, args ("a", 1) against constructors (String) and (String, Int)
   * chooses the second. If none fits, maxBy throws on the empty list.
   */
  def bestMatchingConstruct(cs: ClassSymbol)(args: Any*)(implicit mirror: Mirror): Any = {
    val constructors = cs.toType
                          .decl(termNames.CONSTRUCTOR)
                          .alternatives
                          .map(x => x.asMethod)

    val argsSeq = args.to[scala.collection.immutable.Seq]

    val max = constructors.map(mes => (mes, matches(mes, argsSeq)))
        .filter(_._2.isDefined)
        .map(t => (t._1, t._2.get))
        .maxBy(_._2.size)

    mirror.reflectClass(cs).reflectConstructor(max._1)(max._2:_*)
  }

  // Finds a combination of the arguments whose values fit the method's parameter classes
  def matches(method: MethodSymbol, args: scala.collection.immutable.Seq[Any])(implicit mirror: Mirror): Option[scala.collection.immutable.Seq[Any]] = {
    val paramClasses = method.paramLists
            .flatten
            .map(s => s.typeSignature)
            .map(tpe => mirror.runtimeClass(tpe))

    // combinations keeps argument order, so args (1, "x") tried against params (String) yields (1)
    // and then ("x"). Size zero yields one empty combination, so a no-argument constructor always
    // fits.
    args.combinations(paramClasses.size)
        .find(in => paramClasses.zip(in).forall({
          // Primitives.wrap turns int into Integer, so a boxed Int fits an Int parameter.
          case (c, v) =>
            // a primitive parameter takes the boxed argument
            Primitives.wrap(c).isInstance(v)
        }))
  }

  def classInstanceOrObjectAs[OUT: ClassTag](clazz: String)(args: Any*)(implicit mirror: Mirror): Option[OUT] = {
    // A failed class lookup is logged at trace level and becomes None, so the module lookup runs
    // next.
    Try(try {
      mirror.staticClass(clazz)
    } catch {
      case e: Exception =>
        log.trace("class didn't work out", e)
        throw e
    })
      .toOption
      .flatMap(cs => classInstanceOrObjectAs[OUT](cs)(args:_*))
      .orElse(Try(try {
        mirror.staticModule(clazz)
      } catch {
        case e: Exception =>
          log.trace("module didn't work out", e)
          throw e
      })
        .toOption
        .flatMap(ms => objectAs[OUT](ms)))
  }

  def classInstanceOrObjectAs[OUT: ClassTag](clazz: Class[_])(args: Any*)(implicit mirror: Mirror): Option[OUT] = {
    classInstanceOrObjectAs[OUT](classToClassSymbol(clazz))(args:_*)
  }

  def classInstanceOrObjectAs[OUT: ClassTag](cs: ClassSymbol)(args: Any*)(implicit mirror: Mirror): Option[OUT] = {

    val clazzOut = implicitly[ClassTag[OUT]].runtimeClass
    val csOut = mirror.classSymbol(clazzOut)

    // An exception while constructing is rethrown by the final get, and the companion is not
    // tried.
    Try[Option[OUT]]({
      if (cs.baseClasses.exists( _ == csOut)) {
        val out = clazzOut.cast(bestMatchingConstruct(cs)(args: _*))
        Some(out.asInstanceOf[OUT])
      } else {
        None
      }
    })
      .map(opt => {
        opt orElse {
          val helper = cs.companion
          if (helper.isModule) {
            objectAs[OUT](helper.asModule)
          } else {
            None
          }
        }
      }).get
  }

  def objectAs[OUT: ClassTag](ms: ModuleSymbol)(implicit mirror: Mirror): Option[OUT] = {

    val clazzOut = implicitly[ClassTag[OUT]].runtimeClass
    val csOut = mirror.classSymbol(clazzOut)

    // The object is returned only if its module class has the target type among its base classes.
    if (ms.moduleClass.asClass.baseClasses.exists( _ == csOut)) {
      val out = clazzOut.cast(mirror.reflectModule(ms).instance)
      Some(out.asInstanceOf[OUT])
    } else {
      None
    }
  }

  def classNameNoPackage(clazz: Class[_])(implicit mirror: Mirror = mkMirror()): String = {
    val name = classToClassSymbol(clazz).fullName
    // For example, nested class a.b.Outer.Inner in package a.b gives "Outer.Inner". An empty
    // package name keeps the full name.
    if (clazz.getPackage.getName.length > 0) {
      name.substring(clazz.getPackage.getName.length + 1)
    } else {
      name
    }
  }

}
