package com.dorviza.cloud.utilscala.collections

/** An immutable map that allows the user to look up the stored elements by any key function.
 *
 * For every key function that has been used to query the map, a separate internal map
 * is precomputed, so subsequent queries run in constant time. You can pre-heat the map with
 * a number of key functions, which will then always be pre-computed.
 *
 * <b>Note:</b> Mutating the <b>keys</b> of the elements will yield undefined behaviour!
 * Please make defensive copies to avoid this.
 *
 * @tparam E the elements
 */
class NMap[E] private (val set: Set[E])(preHeat: Vector[E => Any]) {

  import com.google.common.cache._

  /**
   * Weak keys compare by identity, so only the same function instance reuses its map. An entry is
   * dropped once that function is unreachable.
   */
  private val maps: Cache[E => Any, Map[Any, E]] = CacheBuilder
    .newBuilder()
    .weakKeys()
    .build[E => Any, Map[Any, E]]()
  preHeat.foreach(apply)

  def apply[K](deref: E => K): Map[K, E] = {
    // Elements sharing a key collapse to one entry, and set iteration order decides which one is
    // kept.
    maps
      .get(deref, { () => set.map { e => deref(e) -> e }.toMap })
      .asInstanceOf[Map[K, E]]
  }

  def +(el: E): NMap[E] = this + (Vector.empty, el)
  def +(derefsAndEl: (Iterable[E => Any], E)): NMap[E] = {
    val el = derefsAndEl._2
    // Empty without pre-heat or extra functions; then nothing is dropped.
    val keyCheck = (preHeat ++ derefsAndEl._1).distinct.map { deref =>
      deref -> deref(el)
    }
    // drop every element that shares a key with the new one
    val filteredIter = set.iterator.filterNot { e =>
      keyCheck.exists {
        case (deref, v) => deref(e) == v
      }
    }
    NMap((filteredIter ++ Vector(el)).toSet, preHeat)
  }
  def -(el: E): NMap[E] = NMap(set - el, preHeat)
  def -[K](derefAndKey: (E => K, K)): NMap[E] = {
    // Removes whichever element the key currently maps to.
    this.apply(derefAndKey._1).get(derefAndKey._2) match {
      case Some(el) => this - el
      case None     => this
    }
  }
}
object NMap {
  def empty[E](): NMap[E] = NMap.apply(Vector.empty[E])
  def empty[E](preHeat: Iterable[E => Any]): NMap[E] =
    NMap.apply[E](Vector.empty[E], preHeat)

  def apply[E](it: Iterable[E]): NMap[E] = apply(it, Vector.empty[E => Any])
  def apply[E](it: Iterable[E], preHeat: Iterable[E => Any]): NMap[E] = {
    new NMap[E](it.toSet)(preHeat.toVector)
  }
}
