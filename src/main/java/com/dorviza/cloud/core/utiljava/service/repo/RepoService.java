/*
 * Holds the "repo" service handle and the paths of its current-session endpoints as static
 * constants in non-instantiable holder classes.
 */
package com.dorviza.cloud.core.utiljava.service.repo;

import com.dorviza.cloud.core.utiljava.service.FixedPath;
import com.dorviza.cloud.core.utiljava.service.Path;
import com.dorviza.cloud.core.utiljava.service.Service;

public final class RepoService {
    private RepoService() {}

    public static final Service SERVICE = new Service("repo");

    public static class Paths {
        private Paths() {}

        /**
         * The lambda supplies Path's single abstract method by returning this fixed string.
         */
        public static final Path CURRENT_SESSION_DATA = () -> "/session/current/data";
        public static final Path CURRENT_SESSION_PROFILE = new FixedPath("/session/current/info");
    }

}
