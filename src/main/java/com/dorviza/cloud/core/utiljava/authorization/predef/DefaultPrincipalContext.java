/*
 * Returns the PrincipalContext bound to the current thread, or the standard shared instance when
 * none is bound.
 */
package com.dorviza.cloud.core.utiljava.authorization.predef;

import com.dorviza.cloud.core.utiljava.authorization.PrincipalContext;
import com.dorviza.cloud.core.utiljava.authorization.v1.StandardPrincipalContext;

public final class DefaultPrincipalContext {
    public static PrincipalContext getContext() {
        // A null result here means no context is bound, which selects the fallback.
        PrincipalContext current = PrincipalContext.threadBound();
        if (current != null) {
            return current;
        }
        else {
            return StandardPrincipalContext.getInstance();
        }
    }

    /**
     * The private constructor blocks instances; only the static method is used.
     */
    private DefaultPrincipalContext() {}
}
