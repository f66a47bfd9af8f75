package com.dorviza.cloud.core.utiljava.logging;

/**
 * Restores the previous MDC on close; closing throws no checked exception.
 */
public interface MDCX extends AutoCloseable {
    @Override
    void close();
}
