/*
 * Resolves the CDN setting once, at class load, into an Optional that callers read from the static
 * CDN field.
 */
package com.dorviza.cloud.core.utiljava.core.http;

import com.dorviza.cloud.core.utiljava.core.env.EnvConstants;
import com.dorviza.cloud.core.utiljava.core.env.EnvUtil;

import java.util.Optional;

public class CDNTools
{
    public static final String CDN_ENVKEY = EnvConstants.CORE+"CDN";
    public static final String NOCDN_VALUE = "none";
    
    public static Optional<String> CDN;
    static {
        String cdnValue = EnvUtil.getSystemPropOrEnv(CDN_ENVKEY, NOCDN_VALUE);
        // Unset or set to "none" both mean no CDN; any other value, even empty, is kept.
        if (NOCDN_VALUE.equals(cdnValue)) {
            CDN = Optional.empty();
        } else {
            CDN = Optional.of(cdnValue);
        }
    }

}
