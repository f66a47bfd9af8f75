package com.dorviza.cloud.utilscala

import java.lang.management.{GarbageCollectorMXBean, ManagementFactory, MemoryType, MemoryUsage}
import javax.management.{Notification, NotificationEmitter, NotificationFilter, NotificationListener}

import com.sun.management.GarbageCollectionNotificationInfo
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._

/**
  * Helpers to read the JVM heap usage and to listen to garbage collections
  *
  */
object AdvancedJVM {
  private lazy val eskoLog = LoggerFactory.getLogger(AdvancedJVM.getClass)

  /**
    *
    * @param listener ( OptionalMemoryUsage After GC, Arbitrary Thing )
    */
  private case class GCListener(listener: (Option[MemoryUsage], Any) => Unit) extends NotificationListener {
    override def handleNotification(notification: Notification, handback: Any): Unit = {
      // The notification's contents are ignored. Heap usage is read afresh when the notification
      // is handled, after the collection.
      listener(getMemoryUsage, handback)
    }
  }

  class Subsciption(private[AdvancedJVM] val listener: GCListener, val attachment: Any)

  private val memoryBean = ManagementFactory.getMemoryMXBean

  private val filter: NotificationFilter = (notification: Notification) =>
    notification.getType == GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION

  /**
   * Collectors that do not emit notifications are skipped silently and never report.
   */
  private val gcBeans = ManagementFactory.getGarbageCollectorMXBeans.asScala
    .filter(_.isInstanceOf[NotificationEmitter])
    .map(_.asInstanceOf[GarbageCollectorMXBean with NotificationEmitter])

  /**
    *
    * @param listener ( OptionalMemoryUsage After GC, Arbitrary Thing )
    * @tparam A some type that you would like to pass as second argument into your listener. Maybe you want to log into different logs
    */
  def registerGCListener[A](listener: (Option[MemoryUsage], A) => Unit, attachment: A = null): Subsciption = {
    // The cast is unchecked. The handback each notification carries is the attachment given here,
    // so it reaches the listener as an A.
    val gcl = new GCListener(listener.asInstanceOf[(Option[MemoryUsage], Any) => Unit])
    val subscription = new Subsciption(gcl, attachment)

    // Every emitting collector gets the same listener, filter and attachment, and removal must
    // later match this exact triple.
    gcBeans.foreach(gcm => gcm.addNotificationListener(gcl, filter, attachment))

    subscription
  }

  def unregisterGCListener(subscription: Subsciption): Unit =
    // The three-argument removal drops only the registration matching listener, filter and
    // handback. It throws ListenerNotFoundException when nothing matches, for instance on a second
    // unregister.
    gcBeans.foreach(gcm => gcm.removeNotificationListener(subscription.listener, filter, subscription.attachment))

  /** Given [[MemoryUsage]] computes share of used memory in 1/1024
    *
    * @param mu [[MemoryUsage]] to that extent
    * @return share in 1/1024 0 meaning verry low usage and 1024 meaning verry high usage
    */
  def computeMemoryShares(mu: MemoryUsage): Int = {
    ((Math.max(0, mu.getUsed << shareShift) / Math.max(mu.getMax, 1)).asInstanceOf[Int])
  }

  /** Given [[MemoryUsage]] computes share of used memroy of committed memory in 1/1024
    *
    * @param mu [[MemoryUsage]]
    * @return share in 1/1024 0 meaning verry low usage and 1024 meaning verry very high usage  compared to commited heap
    */
  def computeCommittedMemoryShares(mu: MemoryUsage): Int = {
    ((Math.max(0, mu.getUsed << shareShift) / Math.max(mu.getCommitted, 1)).asInstanceOf[Int])
  }

  /**
    * Shares are expressed as parts of shareBase (1 << shareShift)
    */
  val shareShift = 10
  /**
   * Example: used 512 MB of a 1024 MB max gives (512 << 10) / 1024 = 512, half of shareBase.
   */
  val shareBase = 1 << shareShift

  /** Retrieves current [[MemoryUsage]]
    *
    * If the heap usage can not be read, it is summed up from the heap memory pools instead
    *
    */
  def getMemoryUsage: Option[MemoryUsage] = {

    try {

      return Some(memoryBean.getHeapMemoryUsage)
    }
    catch {

      case e: Exception =>
        eskoLog.warn("memory read out went wrong", e)
        return goDeep()

      // Other throwables are logged and rethrown unchanged, and the finally rethrows even if
      // logging itself fails.
      case t: Throwable =>
        try {
          eskoLog.error("memory read out went horribly sour", t)
          None
        }
        finally {
          throw t
        }
    }
  }

  private def goDeep(): Option[MemoryUsage] = {

    try {

      val memoryUsages: Vector[MemoryUsage] =
        ManagementFactory.getMemoryPoolMXBeans//get heap spaces
          .asScala.iterator
          .collect({ case bean if bean.getType == MemoryType.HEAP => Option(bean.getUsage()) })//only heap pools
          .collect({ case Some(usage) => usage })//only if there is a legit result
          .toVector
      // Undefined values (-1) are clamped to 0, so a pool without a max adds nothing.
      val max = memoryUsages.iterator.map(_.getMax).map(_ max 0).sum
      val init = memoryUsages.iterator.map(_.getInit).map(_ max 0).sum min max
      val committed = memoryUsages.iterator.map(_.getCommitted).map(_ max 0).sum min max
      // The clamps keep used ≤ committed ≤ max, which the MemoryUsage constructor otherwise
      // rejects.
      val used = memoryUsages.iterator.map(_.getUsed).map(_ max 0).sum min committed
      return Some(new MemoryUsage(init, used, committed, max))
    }
    catch {

      case e: Exception =>
        eskoLog.warn("deep memory read out went wrong", e)
        return None

      case t: Throwable =>
        try {
          eskoLog.error("deep memory read out went horribly sour", t)
          None
        }
        finally {
          throw t
        }
    }
  }
}
