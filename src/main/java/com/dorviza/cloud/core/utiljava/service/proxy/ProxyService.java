/*
 * Gives the proxy service a Service handle and the Path constants of its session, identity and
 * node-targeting endpoints.
 */
package com.dorviza.cloud.core.utiljava.service.proxy;

import com.dorviza.cloud.core.utiljava.service.FixedPath;
import com.dorviza.cloud.core.utiljava.service.Path;
import com.dorviza.cloud.core.utiljava.service.Service;

public final class ProxyService {

    private ProxyService() {}

    public static final Service SERVICE = new Service("proxy");

    public static class Paths {
        private Paths() {}

        /**
         * Path accepts a lambda here, so it has a single abstract method; these lambdas return a
         * constant string, while the other entries wrap theirs in FixedPath.
         */
        public static final Path CURRENT_SESSION_DATA = () -> "/session/current/data";
        public static final Path CURRENT_SESSION_PROFILE = new FixedPath("/session/current/info");
        public static final Path CURRENT_ID_PROFILE = new FixedPath("/id/current/info");

        public static final Path CURRENT_SESSION_PRPL = new FixedPath("/session/current/prpl");
        public static final Path CURRENT_ID_PRPL = new FixedPath("/id/current/prpl");

        public static final Path NODE_TARGETING = () -> "/api/v1/target";
    }
}
