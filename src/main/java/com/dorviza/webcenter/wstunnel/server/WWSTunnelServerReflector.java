/*
 * Names the server implementation class and resolves it, when this class initialises, into the
 * function that WWSTunnelServer.make calls.
 */
package com.dorviza.webcenter.wstunnel.server;

import akka.actor.ActorSystem;

import com.dorviza.webcenter.wstunnel.ScalaObjectFunction;

import java.util.function.Consumer;
import java.util.function.Function;

class WWSTunnelServerReflector {

    final static String CLAZZ = "com.dorviza.webcenter.wstunnel.server.impl.WWSTunnelServerImpl";

    final static Function<Consumer<ActorSystem>, WWSTunnelServer> OBJECT
            = ScalaObjectFunction.lookup(CLAZZ);
}
