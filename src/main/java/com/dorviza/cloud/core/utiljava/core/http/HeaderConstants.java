/*
 * Defines HTTP header names, each as a mixed-case string paired with a lowercased, interned _LOW
 * twin for matching names that arrive lowercased. Every name begins with ESKOCLOUD; those built
 * from AUTH_PREFIX add an "Auth-" segment. Lowercasing with Locale.ROOT keeps results independent
 * of the default locale, and interning lets _LOW values be compared by reference against other
 * interned strings.
 */
package com.dorviza.cloud.core.utiljava.core.http;

import java.util.Locale;
import java.util.regex.Pattern;

public class HeaderConstants
{
    public static final String ESKOCLOUD = "EskoCloud-";
    public static final String ESKOCLOUD_LOW = ESKOCLOUD.toLowerCase(Locale.ROOT).intern();
    
    public static final String AUTH_PREFIX = ESKOCLOUD + "Auth-";
    public static final String AUTH_PREFIX_LOW = AUTH_PREFIX.toLowerCase(Locale.ROOT).intern();
    
    public static final String REQID        = AUTH_PREFIX + "ReqId";
    public static final String REQID_LOW    = REQID.toLowerCase(Locale.ROOT).intern();
    public static final String AUTH_ORIGIN        = AUTH_PREFIX + "Origin";
    public static final String AUTH_ORIGIN_LOW    = AUTH_ORIGIN.toLowerCase(Locale.ROOT).intern();
    
    /**
     * Meant for matches(), so the whole value must be 1 to 32 characters from the class: ASCII
     * lowercase letters, digits and the listed punctuation, with no uppercase.
     */
    public static final Pattern appPattern = Pattern.compile("[\\p{Lower}\\p{Digit}-._]{1,32}");
    
    public static final String APP          = ESKOCLOUD + "App";
    public static final String APP_LOW      = APP.toLowerCase(Locale.ROOT).intern();
    
    public static final String AUTH_APP     = AUTH_PREFIX + "App";
    public static final String AUTH_APP_LOW = AUTH_APP.toLowerCase(Locale.ROOT).intern();
    public static final String SESID        = AUTH_PREFIX + "SesId";
    public static final String SESID_LOW    = SESID.toLowerCase(Locale.ROOT).intern();

    public static final String USRID        = AUTH_PREFIX + "UsrId";
    public static final String USRID_LOW    = USRID.toLowerCase(Locale.ROOT).intern();

    /**
     * Built from ESKOCLOUD, not AUTH_PREFIX, so unlike CALLERIDS it has no Auth- segment.
     */
    public static final String CALLERID     = ESKOCLOUD + "CallerId";
    public static final String CALLERID_LOW = CALLERID.toLowerCase(Locale.ROOT).intern();

    public static final String CALLERIDS      = AUTH_PREFIX + "CallerIds";
    public static final String CALLERIDS_LOW  = CALLERIDS.toLowerCase(Locale.ROOT).intern();

    /**
     * Also has no Auth- segment, unlike the auth headers around it.
     */
    public static final String TOKEN        = ESKOCLOUD + "Token";
    public static final String TOKEN_LOW    = TOKEN.toLowerCase(Locale.ROOT).intern();

    /**
     * Written from ESKOCLOUD, yet the result, "EskoCloud-Auth-Id-Key", still starts with
     * AUTH_PREFIX.
     */
    public static final String ID_KEY = ESKOCLOUD + "Auth-Id-Key";
    public static final String ID_KEY_LOW = ID_KEY.toLowerCase(Locale.ROOT).intern();

    public static final String PREVIOUS_ID_KEY = ESKOCLOUD + "Auth-Previous-Id-Key";
    public static final String PREVIOUS_ID_KEY_LOW = PREVIOUS_ID_KEY.toLowerCase(Locale.ROOT).intern();

    public static final String SIGN_KEY = ESKOCLOUD + "Auth-Sign";
    public static final String SIGN_KEY_LOW = SIGN_KEY.toLowerCase(Locale.ROOT).intern();

    public static final String CLOUD_API = ESKOCLOUD + "API";
    public static final String CLOUD_API_LOW = CLOUD_API.toLowerCase(Locale.ROOT).intern();

    /**
     * Extends CLOUD_API, giving "EskoCloud-API-Code".
     */
    public static final String CLOUD_API_CODE = CLOUD_API + "-Code";
    public static final String CLOUD_API_CODE_LOW = CLOUD_API_CODE.toLowerCase(Locale.ROOT).intern();
}
