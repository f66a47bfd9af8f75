/*
 * Names proxy and metadata HTTP headers, each paired with a lowercase interned form. HTTP header
 * names are case-insensitive, so the lowercase copies give one spelling to match against, and
 * intern() makes equal strings share one instance, so reference comparison with these constants
 * also works.
 */
package com.dorviza.cloud.core.utiljava.service.proxy;

public class ProxyHeaderConstants {

    /**
     * PROXY is the common prefix of TARGETPATH, TARGETMETHOD, TARGETURI, DELEGATION and
     * PROXY_CALLOUT, though those spell it out rather than reuse it.
     */
    public static final String PROXY = "EskoCloud-Proxy-";
    public static final String PROXY_LOW = PROXY.toLowerCase().intern();

    public static final String SRVNODE = "EskoCloud-Meta-SrvNode";
    public static final String SRVNODE_LOW = SRVNODE.toLowerCase().intern();

    public static final String TARGETPATH ="EskoCloud-Proxy-TargetPath";
    public static final String TARGETPATH_LOW = TARGETPATH.toLowerCase().intern();

    public static final String TARGETMETHOD ="EskoCloud-Proxy-TargetMethod";
    public static final String TARGETMETHOD_LOW = TARGETMETHOD.toLowerCase().intern();

    public static final String TARGETURI ="EskoCloud-Proxy-TargetUri";
    public static final String TARGETURI_LOW = TARGETURI.toLowerCase().intern();

    public static final String CAL = "EskoCloud-Meta-CAL";
    public static final String CAL_LOW = CAL.toLowerCase().intern();

    public static final String DELEGATION = "EskoCloud-Proxy-Delegation";
    public static final String DELEGATION_LOW = DELEGATION.toLowerCase().intern();

    public static final String ECPD = "ECPD-";
    public static final String ECPD_LOW = ECPD.toLowerCase().intern();

    /**
     * Prefix of original call out request headers
     */
    public static final String PROXY_CALLOUT="EskoCloud-Proxy-CallOut-";
    public static final String PROXY_CALLOUT_LOW=PROXY_CALLOUT.toLowerCase().intern();

    /**
     * The origin of a callout
     */
    public static final String PROXY_CALLOUT_ORIGIN=PROXY_CALLOUT + "Origin";
    /**
     * Equals the callout prefix's lowercase form followed by "origin".
     */
    public static final String PROXY_CALLOUT_ORIGIN_LOW=PROXY_CALLOUT_ORIGIN.toLowerCase().intern();
}
