/*
 * Topic identifiers are serializable, and apply delegates construction to a factory resolved by
 * reflection.
 */
package com.dorviza.webcenter.wstunnel;

import java.io.Serializable;

public interface WWSTopicId extends Serializable {
	static WWSTopicId apply(String topicName) {
		return WWSTopicIdReflector.OBJECT.apply(topicName);
	}
}
