/*
 * Builds MDCE values as dynamic proxies over a fixed snapshot of a string map. The constructor
 * copies the input, then drops a null key and every null-valued entry. invoke forwards each call
 * to that map by reflection, so reads work and changing calls fail as the map does. Proxy also
 * routes equals, hashCode and toString through invoke.
 */
package com.dorviza.cloud.core.utiljava.logging;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class MDCEHandler implements InvocationHandler {

    private static MDCE newWrapped(MDCEHandler handler) {
        Class<?>[] interfaces = new Class<?>[] {MDCE.class};
        return (MDCE) Proxy.newProxyInstance(MDCEHandler.class.getClassLoader(), interfaces, handler);
    }

    static MDCE mdce(Map<String, String> mdc) {
        return newWrapped(new MDCEHandler(mdc));
    }

    /**
     * Never null: either an empty map or an unmodifiable copy, so later changes to the caller's
     * map are not seen.
     */
    private final Map<String, String> wrapped;

    private MDCEHandler(Map<String, String> mdc) {
        if (mdc == null || mdc.isEmpty()) {
            wrapped = Collections.emptyMap();
        } else {
            final Map<String, String> map = new HashMap<>(mdc);
            map.remove(null); // avoid any chance of key=null
            final ArrayList<String> keysToRemove = new ArrayList<>(); // avoid concurrent modification
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (entry.getValue() == null) {
                    keysToRemove.add(entry.getKey());
                }
            }
            for (String key : keysToRemove) {
                map.remove(key);
            }
            // For example, {a=null} is empty after filtering and becomes Collections.emptyMap().
            wrapped = map.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(map);
        }
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        try {
            // A null args array, as for size(), is accepted by Method.invoke.
            return method.invoke(wrapped, args);
        } catch (InvocationTargetException e) {
            // the map's own exception, such as UnsupportedOperationException for a change
            throw e.getCause();
        }
    }

}
