/*
 * Reads a setting by key, preferring a JVM system property over an environment variable.
 */
package com.dorviza.cloud.core.utiljava.core.env;

public class EnvUtil
{

    public static String getSystemPropOrEnv(String key)
    {
        return System.getProperty(key, System.getenv(key));
    }
    
    public static String getSystemPropOrEnv(String key, String _default)
    {
        String value = getSystemPropOrEnv(key);
        // Applies only when neither source has the key.
        if (value == null) return _default;
        return value;
    }
}
