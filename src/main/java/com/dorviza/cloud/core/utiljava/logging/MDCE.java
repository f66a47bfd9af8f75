package com.dorviza.cloud.core.utiljava.logging;

import java.util.Map;

/**
 * An immutable MDC map, without null keys or values.
 */
public interface MDCE extends Map<String, String> {
}
