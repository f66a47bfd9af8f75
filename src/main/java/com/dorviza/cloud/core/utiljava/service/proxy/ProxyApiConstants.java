/*
 * Builds the proxy API's path segments, full route strings, a content type, method and body names,
 * and the prefixes that select how a targeting key is read. Each full path is joined from shorter
 * constants, so changing one segment such as V1 moves every route built on it.
 */
package com.dorviza.cloud.core.utiljava.service.proxy;

public class ProxyApiConstants {

    public static final String APPLICATION_JSON = "application/json";
    public static final String PATCH = "PATCH";
    public static final String BODY = "BODY";

    public static final String API = "api";
    public static final String V1 = "v1";
    /**
     * Evaluates to "/api/v1"; every *_FULL constant below starts with it.
     */
    public static final String BASE_API_V1 = "/"+API+"/"+ V1;

    public static final String PROXY = "proxy";

    public static final String TARGET = "target";
    public static final String S_TARGET = "/"+TARGET;
    /**
     * Resolves to "/api/v1/target", the same string that ProxyService.Paths.NODE_TARGETING returns
     * literally, so the two have to be kept in step by hand.
     */
    public static final String TARGET_FULL = BASE_API_V1 + S_TARGET;

    public static final String S_UESKO_S_PROXY_S_TARGET = "/_esko/"+PROXY+S_TARGET;

    public static final String VALIDATE = "validate";
    public static final String S_VALIDATE = "/"+VALIDATE;
    public static final String VALIDATE_FULL = BASE_API_V1 + S_TARGET + S_VALIDATE;

    public static final String VENDORS = "vendors";
    public static final String DOMAINS = "domains";

    public static final String INFO = "info";
    public static final String S_INFO = "/"+INFO;
    public static final String INFO_FULL = BASE_API_V1 + S_INFO;

    public static final String ABOUT = "about";
    public static final String S_ABOUT = "/"+ABOUT;
    /**
     * ABOUT and CONTEXT sit under INFO, giving "/api/v1/info/about" and "/api/v1/info/context".
     */
    public static final String ABOUT_FULL = BASE_API_V1 + S_INFO + S_ABOUT;

    public static final String CONTEXT = "context";
    public static final String S_CONTEXT = "/"+CONTEXT;
    public static final String CONTEXT_FULL = BASE_API_V1 + S_INFO + S_CONTEXT;

    public static final class Targeting {

        public static final String KEY = "key";

        public static final class KeyModePfx {
            public static final String STRING = "s";
            public static final String HEX = "h";
            public static final String BASE58 = "b";
            public static final String NODE = "n";

            public static final String PROTOCOL = "p";
        }

        /**
         * Each mode is its one-letter prefix plus a colon, e.g. HEX is "h:"; the PROTOCOL_*
         * variants add a word after "p:", as PROTOCOL_AZ is "p:az".
         */
        public static final class KeyMode {
            public static final String STRING = KeyModePfx.STRING + ":";
            public static final String HEX = KeyModePfx.HEX + ":";
            public static final String BASE58 = KeyModePfx.BASE58 + ":";
            public static final String NODE = KeyModePfx.NODE + ":";

            public static final String PROTOCOL = KeyModePfx.PROTOCOL + ":";
            public static final String PROTOCOL_ALL = PROTOCOL + "all";
            public static final String PROTOCOL_BODY = PROTOCOL + "body";
            public static final String PROTOCOL_ANY = PROTOCOL + "any";
            public static final String PROTOCOL_AZ = PROTOCOL + "az";
            public static final String PROTOCOL_AFFINITY = PROTOCOL + "affinity";
        }
    }

    public static final String OAUTH_CALLBACK_PTR = "/oauth/config/fusion/callbacks";
}
