/*
 * Resolves the WWSTopicId factory once, when this class initialises, so a failed lookup surfaces
 * as an ExceptionInInitializerError.
 */
package com.dorviza.webcenter.wstunnel;

import java.util.function.Function;

class WWSTopicIdReflector {

	final static String CLAZZ = "com.dorviza.webcenter.wstunnel.impl.WWSTopicIdImpl";

	final static Function<String, WWSTopicId> OBJECT = ScalaObjectFunction.lookup(CLAZZ);

}
