package com.dorviza.cloud.utilscala

object Lazy {
  def apply[T](f: => T): Lazy[T] = new Lazy(f)
}

/**
  * a re-implementation of lazy with extra methods:
  *   * isDefined : Boolean - indicates if it has been calculated yet
  *   * option : Option[T] - Some[T] when calculated, else None
  *   * ifDefined(T => Any) - runs function if calculated, does nothing otherwise.
  */
class Lazy[T] private (f: => T) {
  @volatile private var _isDefined: Boolean = false
  /**
   * _isDefined turns true only after f returns. If f throws, it stays false and the next get runs
   * f again.
   */
  private lazy val t: T = {
    val out = f
    _isDefined = true
    out
  }

  def apply(): T = get
  def get: T = t
  def isDefined: Boolean = _isDefined
  /**
   * A null result reads as None.
   */
  def option: Option[T] = if (isDefined) Option(t) else None
  def ifDefined(g: T => Any): Unit = option map g
}
