/*
 * Holds lookup key names built by chaining string prefixes; every key below begins with CORE.
 */
package com.dorviza.cloud.core.utiljava.core.env;

public class EnvConstants
{
    public static final String ESKOCLOUD = "COM_ESKO_CLOUD_";
    public static final String CORE = ESKOCLOUD + "CORE_";
    
    public static final String PROXY    = CORE + "PROXY";
    public static final String TOKEN    = CORE + "TOKEN";
    public static final String SRVID    = CORE + "SRVID";
}
