package com.dorviza.cloud.core.utiljava.core.jvm;

import com.dorviza.cloud.core.utiljava.core.env.EnvConstants;
import com.dorviza.cloud.core.utiljava.core.env.EnvUtil;

/**
 * Facts about the running JVM. Debug mode is switched on by the system property or environment
 * variable COM_ESKO_CLOUD_CORE_DEBUG=true, read on every call.
 */
public class JVM
{
    public static final String DEBUG = EnvConstants.CORE + "DEBUG";

    private static final JVM INSTANCE = new JVM();

    public static JVM get()
    {
        return INSTANCE;
    }

    public boolean debug()
    {
        return Boolean.parseBoolean(EnvUtil.getSystemPropOrEnv(DEBUG, "false"));
    }
}
