package akka.esko

import akka.actor._
import com.dorviza.cloud.core.utiljava.logging.LogUtils
import com.dorviza.cloud.utilscala.akka.ActorTools.InSystemSingleton
import com.dorviza.cloud.utilscala.akka.GeneralActor2
import com.google.common.cache.CacheBuilder

import scala.reflect.{ClassTag, classTag}
import scala.util.{Failure, Success, Try}
import scala.collection.JavaConverters._

sealed trait RetryChildRef {
  def ref:ActorRef
  /**
   * Automatically received messages and NoRetry messages are sent unwrapped. Akka handles messages
   * such as PoisonPill, Kill and Identify itself, and it would not recognise them inside a
   * WithRetry.
   */
  def !(msg:Any)(implicit sender:ActorRef = Actor.noSender):Unit = ref ! wrapNoAuto(msg)
  def forward(msg:Any)(implicit context:ActorContext):Unit = ref.forward(wrapNoAuto(msg))
  final def wrapNoAuto(any:Any):Any = any match {
    case _:akka.actor.AutoReceivedMessage | _:NoRetry => any
    case _ => wrap(any)
  }
  def wrap[T](msg:T):WithRetry[T]
}

private object RetrySupport extends ExtensionId[RetrySupportExt] with ExtensionIdProvider {
  def apply()(implicit system: ActorSystem): RetrySupportExt = super.apply(system)
  override def lookup() = RetrySupport
  override def createExtension(system: ExtendedActorSystem): RetrySupportExt = new RetrySupportExt(system)

  /**
    * If the message is a WithMDC, call the lambda in the correct MDC context
    * @param any the message
    * @param log a lambda which should perform some logging using the provided message
    */
  @inline private[esko] def unwrapMDC(any:Any)(@inline log: Any => Unit):Unit = {
    any match {
      case wm @ WithMDC(inner) =>
        val mdc = LogUtils.setMDC(wm.mdc.asJava)
        try {
          log(inner)
        } finally {
          mdc.close()
        }
      case o => log(o)
    }
  }

}

private class RetrySupportExt(system:ExtendedActorSystem) extends Extension {
  @volatile private var _retry = true
  def retry:Boolean = _retry
  private val retryParents =
    // Weak values let a registered parent be garbage collected without unregistering. getIfPresent
    // can then return null, which is why lookups go through Option.
    CacheBuilder.newBuilder().weakValues().build[ActorPath, ActorRef]()
  def register(ref:ActorRef):Unit = retryParents.put(ref.path, ref)
  /**
   * This is a two-argument remove, so it only removes the entry if the path still maps to this
   * same ref. A newer parent registered at the same path stays registered.
   */
  def unregister(ref:ActorRef):Unit = retryParents.asMap().remove(ref.path, ref)
  // Once the system terminates, retry is false, so dead letters produced during shutdown are
  // neither routed nor rebuilt.
  system.registerOnTermination({_retry = false})
  // Subscribed here rather than in preStart, so no dead letter is missed while the dispatcher starts.
  system.eventStream.subscribe(system.actorOf(Props(new RetryDispatcher), "retry-dispatcher"), classOf[DeadLetter])

  // routes dead retry letters to the registered parent of the intended recipient
  class RetryDispatcher extends GeneralActor2 {
    def receive = {
      // The whole DeadLetter is forwarded to the recipient's parent. The parent normally doesn't
      // match it in receive, so it reaches unhandled and then tryHandleDeadLetter.
      case letter @ DeadLetter(m, s, r) if retry => m match {
        case WithRetryImpl(true, _, _, msg) =>
          Option(retryParents.getIfPresent(r.path.parent)) match {
            case Some(p) =>
              p ! letter
            case None =>
              RetrySupport.unwrapMDC(msg)(m => eskoLog.error("failed to deliver retry message {} from {} to {}, orphaned", m.getClass, s, r))
          }
        // retry = false marks a message that was already redelivered once, so a second failure is
        // only logged.
        case WithRetryImpl(false, _, _, msg) =>
          RetrySupport.unwrapMDC(msg)(m => eskoLog.error("failed to deliver retry message {} from {} to {}, retried before", m.getClass, s, r))
        case _ =>
          /* discard message */
      }
      case _ =>
    }
  }
}

/**
 * Mixin for actors which need to be able to rebuild one or more of their children on the fly.
 * 
 * Example: an actor is sending messages to child B, but B has died unexpectedly. The parent will receive a deadletter
 * event with the message that could not be delivered and the intended recipient. The message wrapped in [[WithRetry]]
 * will be redelivered to a rebuild actor B.
 *
 * It is important to create reference to the children with [[retryChildRef]], as this method will provide the
 * child reference with a function to recreate the child with.
 *
 * The messages send to a [[RetryChildRef]] will be wrapped in [[WithRetry]], while automatically excluding
 * system messages and messages that implement [[NoRetry]].
 *
 * The recreated child will receive the message wrapped in [[akka.esko.WithRetry]] consequently the will have a
 * mixin for [[RetryChild]] to unwrap the messages.
 *
 * If retry message to rebuild child fails again, no new attempt will be made.
 */
trait RetryParent extends EskoLoggingActor with Stash {
  private val retrySupport = RetrySupport(context.system)
  private var propsMap = Map.empty[String, (ActorRef, Props)]
  /**
   * The props must build a RetryChild, otherwise a rebuilt child could not unwrap the WithRetry
   * messages it receives.
   */
  private[this] def checkedChildActorBuild(name:String, props:Props):Try[ActorRef] = {
    if (classOf[RetryChild].isAssignableFrom(props.actorClass())) {
      InSystemSingleton(context).getOrCreate(name)(props) match {
        case Right(ref) =>
          val tup = ref -> props
          propsMap.get(name) match {
            // The backticks compare the stored entry for equality: both the ref and the props must
            // match the recorded ones.
            case Some(`tup`) => Success(ref)
            case Some(found) =>
              val error = new IllegalStateException(s"mismatch between $tup and $found")
              eskoLog.debug("", error)
              Failure(error)
            case None =>
              val error = new IllegalStateException(s"found an actoref which is not represented in the factory map for $name")
              eskoLog.debug("", error)
              Failure(error)
          }
        // Only this branch records the ref and props and watches the child. An existing child that
        // is not in propsMap is reported as a failure.
        case Left(ref) =>
          propsMap += name -> (ref -> props)
          context.watch(ref)
          Success(ref)
      }
    } else {
      val error = new IllegalArgumentException(s"provided props produces actors of type ${props.actorClass()}, " +
        s"which is not a subclass of RetryChild")
      eskoLog.debug("", error)
      Failure(error)
    }
  }

  //called for the parent on deadletter, to unwrap original and add a child recreation function
  final def tryHandleDeadLetter(message:DeadLetter):Boolean = {
    retrySupport.retry && {
      message match {
        case DeadLetter(m, s, r) if r.path.parent == self.path => m match {
          case _ if !m.isInstanceOf[WithRetryImpl[_]] =>
            false
          case retryMsg: WithRetryImpl[_] =>
            val WithRetryImpl(_, _, name, message: Any) = retryMsg
            if (retryMsg.retry) {
              //is the receipent child the current incarnation?
              propsMap.get(name) match {
                // The dead recipient is still the recorded incarnation because its Terminated has
                // not been processed yet. Stashing waits until aroundReceive drops the entry and
                // unstashes, and a rebuild then happens on the next attempt.
                case Some((ref, _)) if ref == r =>
                  /* there is no current incarnation:
                   * wait for this child to die so you can bring it back to life (and stash in the meanwhile)*/
                  RetrySupport.unwrapMDC(message) { _ =>
                    eskoLog.trace("will stash retry while, awaiting termination confirmation of {}", r)
                  }
                  stash()
                case _ =>
                  //do we need to create the child?
                  checkedChildActorBuild(name, retryMsg.props) match {
                    case Success(ref) =>
                      if (eskoLog.isTraceEnabled) {
                        RetrySupport.unwrapMDC(message) {
                          eskoLog.trace("succesful retry delivery {}", _)
                        }
                      }
                      // The retry flag is cleared so that a second delivery failure is not retried
                      // again. The original sender s is kept.
                      ref.tell(retryMsg.copy(retry = false), s)
                    case Failure(e) =>
                      RetrySupport.unwrapMDC(message) { any =>
                        eskoLog.error("failed to deliver retry message {} to {}, rebuild failed", Array[AnyRef](any.getClass, r, e): _*)
                      }
                  }
              }
            } else {
              RetrySupport.unwrapMDC(message){ any =>
                eskoLog.error("failed to deliver retry message {} to {}, retried before", Array[AnyRef](any.getClass, r): _*)
              }
            }
            // Any retry letter addressed to a child counts as consumed, even when the rebuild or
            // delivery failed.
            true
        }
        case _ =>
          false
      }
    }
  }

  // called for the parent, to consume child termination or to deal with deadletters
  override def unhandled(message: Any): Unit = message match {
    case deadLetter: DeadLetter =>
      //it's the parent who handles the deadletter because child is not there anymore
      tryHandleDeadLetter(deadLetter)
    case Terminated(a) if a.path.parent == self.path =>
      //child terminated and could not be handled by WithRetryRef
      eskoLog.trace("no deathpact with terminated children")
    case other =>
      super.unhandled(other)
  }

  // called when the parent starts
  override protected[akka] def aroundPreStart(): Unit = {
    super.aroundPreStart()
    // Registration happens after preStart, so the dispatcher routes only to a started parent. On
    // stop, the parent unregisters before the postStop logic runs.
    retrySupport.register(self)
  }

  // called when the parent stops
  override protected[akka] def aroundPostStop(): Unit = {
    retrySupport.unregister(self)
    super.aroundPostStop()
  }

  // called for the parent
  override  protected[akka] def aroundReceive(receive: Receive, msg: Any): Unit = msg match {
    // propsMap is cleaned before the user's receive sees the Terminated. Unstashed retry letters
    // then go through tryHandleDeadLetter again and rebuild the child.
    case Terminated(ref) if ref.path.parent == self.path =>
      //cleaning up died child from props map and unstash all related messages
      propsMap = propsMap.filterNot { case entry @ (_, (otherRef, _)) =>
        val filter = ref == otherRef
        if (filter) {
          eskoLog.trace("filtered {}", entry)
          val retry: Any => Boolean = {
            case DeadLetter(WithRetryImpl(_, _, _, _), _, _) if ref.path.parent == self.path => true
            case _ => false
          }
          // unstashAll empties the whole stash, so the parent's own stashed messages are put back
          val stashed = clearStash()
          prepend(stashed)
          unstashAll(retry)
          prepend(stashed.filterNot(e => retry(e.message)))
        }
        filter
      }
      super.aroundReceive(receive,msg)
    case any =>
      super.aroundReceive(receive,msg)
  }

  def retryChildRef(name:String, props:Props):Try[RetryChildRef] = {
    val res = for {
      createRef <- checkedChildActorBuild(name, props)
    } yield {
      // Rebuilds use the props recorded for this name, which always equal the props passed here
      // once the build succeeds.
      val recordedProps = propsMap(name)._2
      new RetryChildRef {
        // the incarnation recorded for this name now, the first one until a rebuild
        override def ref: ActorRef = propsMap.get(name).fold(createRef)(_._1)
        override def wrap[T](msg: T):WithRetryImpl[T] = WithRetryImpl(retry = true, recordedProps, name, msg)
      }
    }
    res match {
      case f@ Failure(e) =>
        eskoLog.debug("could not create retrychildref", e)
        f
      case ok =>
        ok
    }
  }
}

object WithRetry {
  /**
   * This matches only when the payload is a runtime instance of T's erased class. Type arguments
   * of T are not checked.
   */
  def unapply[T: ClassTag](wr:WithRetry[T]):Option[T] = {
    val clazz = classTag[T].runtimeClass.asInstanceOf[Class[T]]
    if (clazz.isInstance(wr.msg)) Some(clazz.cast(wr.msg)) else None
  }
}

sealed trait WithRetry[T] {
  def retry:Boolean
  private[esko] def props:Props
  def name:String
  def msg:T
}

private case class WithRetryImpl[T](override val retry:Boolean, override val props:Props, override val name:String, override val msg:T) extends WithRetry[T]

trait RetryChild extends MDCAware {
  // called for the child
  override protected[akka] def aroundReceive(receive: Receive, msg: Any): Unit = msg match {
    case WithRetry(inner) => super.aroundReceive(receive, inner)
    case any              => super.aroundReceive(receive, any)
  }
}

// marker for messages which a RetryChildRef never wraps for retry delivery
trait NoRetry
