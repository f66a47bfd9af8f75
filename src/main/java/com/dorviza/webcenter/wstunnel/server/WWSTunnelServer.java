/*
 * Declares the tunnel server's public API: static factories get a concrete server from a function
 * resolved by WWSTunnelServerReflector, and topic creation and lookup methods sit on top. Each
 * newDataTopic and newProxyTopic overload ends in one of the two abstract creators. Along the way
 * they convert a TimeUnit pair to milliseconds and fill in a timeout of -1 or an empty listener.
 */
package com.dorviza.webcenter.wstunnel.server;

import akka.actor.ActorSystem;

import com.dorviza.webcenter.wstunnel.WWSTopicId;
import com.dorviza.webcenter.wstunnel.WWSTunnel;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

@SuppressWarnings({"unused", "WeakerAccess"})
public interface WWSTunnelServer extends WWSTunnel {

    static WWSTunnelServer make() {
        // A no-op consumer, so callers of this overload never see the ActorSystem.
        return make(actorSystem -> {
        });
    }

    static WWSTunnelServer make(Consumer<ActorSystem> onActor) {
        // The consumer is passed unchanged to the looked-up function, which builds the server.
        return WWSTunnelServerReflector.OBJECT.apply(onActor);
    }

    WWSDataTopic newDataTopic(long sessionTimeoutMills, WWSTopicListener<WWSDataSession, WWSDataTopic> listener);

    default WWSDataTopic newDataTopic(long sessionTimeoutMills) {
        // The anonymous listener overrides nothing, so only WWSTopicListener's own behaviour
        // applies.
        return newDataTopic(sessionTimeoutMills, new WWSTopicListener<WWSDataSession, WWSDataTopic>() {
        });
    }

    default WWSDataTopic newDataTopic(long sessionTimeout, TimeUnit sessionTimeoutTimeUnit, WWSTopicListener<WWSDataSession, WWSDataTopic> listener) {
        // TimeUnit.toMillis converts the timeout, for example 30 SECONDS to 30000, and saturates
        // at Long.MAX_VALUE on overflow.
        return newDataTopic(sessionTimeoutTimeUnit.toMillis(sessionTimeout), listener);
    }

    default WWSDataTopic newDataTopic(long sessionTimeout, TimeUnit sessionTimeoutTimeUnit) {
        return newDataTopic(sessionTimeoutTimeUnit.toMillis(sessionTimeout));
    }

    default WWSDataTopic newDataTopic(WWSTopicListener<WWSDataSession, WWSDataTopic> listener) {
        // -1 is passed through unchanged; its meaning is left to the implementation.
        return newDataTopic(-1, listener);
    }

    default WWSDataTopic newDataTopic() {
        return newDataTopic(-1);
    }


    WWSProxyTopic newProxyTopic(URI target, long sessionTimeoutMills, WWSTopicListener<WWSSession, WWSProxyTopic> listener);

    default WWSProxyTopic newProxyTopic(URI target, long sessionTimeoutMills) {
        return newProxyTopic(target, sessionTimeoutMills,  new WWSTopicListener<WWSSession, WWSProxyTopic>(){});
    }

    default WWSProxyTopic newProxyTopic(URI target, long sessionTimeout, TimeUnit sessionTimeoutTimeUnit, WWSTopicListener<WWSSession, WWSProxyTopic> listener) {
        return newProxyTopic(target, sessionTimeoutTimeUnit.toMillis(sessionTimeout), listener);
    }

    default WWSProxyTopic newProxyTopic(URI target, long sessionTimeout, TimeUnit sessionTimeoutTimeUnit) {
        return newProxyTopic(target, sessionTimeoutTimeUnit.toMillis(sessionTimeout));
    }

    default WWSProxyTopic newProxyTopic(URI target, WWSTopicListener<WWSSession, WWSProxyTopic> listener) {
        return newProxyTopic(target, -1, listener);
    }

    default WWSProxyTopic newProxyTopic(URI target) {
        return newProxyTopic(target, -1);
    }

    Optional<WWSTopic<WWSSession, WWSSessionListener<WWSSession>>> getTopic(WWSTopicId topicId);

    List<WWSTopic<WWSSession, WWSSessionListener<WWSSession>>> listTopics();

    // Returns the topics that tSelector accepts, from the same set that listTopics returns.
    List<WWSTopic<WWSSession, WWSSessionListener<WWSSession>>> findTopics(Predicate<WWSTopic<WWSSession, WWSSessionListener<WWSSession>>> tSelector);

    byte[] transport(byte[] message);
}
