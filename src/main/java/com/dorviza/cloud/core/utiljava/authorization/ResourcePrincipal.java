/*
 * A principal with an empty scheme whose id and data are both the resource string; a string not
 * shaped like a resource id is logged at warn level but still accepted.
 */
package com.dorviza.cloud.core.utiljava.authorization;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourcePrincipal extends AbstractPrincipal<ResourcePrincipal> implements DataPrincipal<ResourcePrincipal>  {

    private static final Logger eskoLog = LoggerFactory.getLogger(ResourcePrincipal.class);
    
    public static final String SCHEME = "";
    
    /**
     * Two alphanumeric runs joined by one hyphen: ab12-cd34 matches, while ab12 and a-b-c do not.
     */
    public static final Pattern REGEX = Pattern.compile("\\p{Alnum}+-\\p{Alnum}+");
    
    ResourcePrincipal(String resource) {
        super(resource, SCHEME, resource);
        
        if(!REGEX.matcher(resource).matches()) {
            eskoLog.warn("not a resource id {}", resource);
        }
    }
    
}
