/*
 * Names the internal SSO service and its user paths; USERID is typed as NewTokenPath so callers
 * can derive a per-user token path from it.
 */
package com.dorviza.cloud.core.utiljava.service.sso;

import com.dorviza.cloud.core.utiljava.service.Path;
import com.dorviza.cloud.core.utiljava.service.Service;

public final class SsoInternalService {
    public static final String NEWTOKEN="newtoken";

    private SsoInternalService() {
    }

    public static final Service SERVICE = new Service("srvint-sso-api");

    public static class Paths {
        private Paths() {}
        public static final Path USER=()->"/user";

        public static final NewTokenPath USERID=()->"/userid";

    }

    public interface NewTokenPath extends Path{
        /**
         * Passes the user and the "newtoken" constant to safePath, which is inherited from Path.
         */
        default String newToken (String user) {
            return safePath(user, NEWTOKEN);
        }
    }
}
