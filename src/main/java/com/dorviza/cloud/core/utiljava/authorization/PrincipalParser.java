package com.dorviza.cloud.core.utiljava.authorization;

/**
 * Builds a principal from an already split string. Each implementation fixes the concrete class.
 */
public interface PrincipalParser {
    /**
     * @param id     the id in the form <code>[ scheme ':' ] data</code>
     * @param scheme the scheme, extracted from the id
     * @param data   the data, extracted from the id
     * @return the parsed principal
     */
    Principal<?> of(String id, String scheme, String data);
}
