/*
 * Holds the header names for the auth request, session and user ids, plus a service id built from
 * the meta prefix. It also holds a fixed map from each auth header name to the matching
 * HeaderConstants value.
 */
package com.dorviza.cloud.core.utiljava.logging;

import com.dorviza.cloud.core.utiljava.core.http.HeaderConstants;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class LogConstants {

    public static final String META_PREFIX = "EskoCloud-Meta-";
    public static final String REQID = "EskoCloud-Auth-ReqId";
    public static final String SESID = "EskoCloud-Auth-SesId";
    public static final String USRID = "EskoCloud-Auth-UsrId";
    /**
     * SRVID is META_PREFIX followed by SrvId, and it is left out of AUTH_MDCHEADERS.
     */
    public static final String SRVID = META_PREFIX + "SrvId";

    public static final Map<String, String> AUTH_MDCHEADERS;

    static {
        // LinkedHashMap keeps iteration order REQID, SESID, USRID, and the unmodifiable wrapper
        // stops callers from changing this shared static map.
        final LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put(REQID, HeaderConstants.REQID_LOW);
        headers.put(SESID, HeaderConstants.SESID_LOW);
        headers.put(USRID, HeaderConstants.USRID_LOW);
        AUTH_MDCHEADERS = Collections.unmodifiableMap(headers);
    }

}
