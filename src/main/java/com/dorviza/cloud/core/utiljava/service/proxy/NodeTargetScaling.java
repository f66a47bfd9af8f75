/*
 * Enumerates three scaling modes; the lowercase constant names make their name() strings lowercase
 * too.
 */
package com.dorviza.cloud.core.utiljava.service.proxy;

public enum NodeTargetScaling {
    none,
    dynamic,
    retarget
}
