package com.dorviza.cloud.core.utiljava.logging;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.MDC;

public class LogUtils {

    /**
     * A null or empty context clears the MDC, so restoring a snapshot that MDC returned as null
     * leaves no entries behind.
     */
    private static void safeSetMDC(final Map<String, String> context) {
        if (context == null || context.isEmpty()) {
            MDC.clear();
        } else {
            MDC.setContextMap(context);
        }
    }

    /**
     * Temporarily appends {@link MDC} entries.<br>
     * If <i>null</i> is given, the context is cleared instead.
     * @param appendContext Context that gets added to the current MDC. Replaces existing entry if same key is used. If <i>null</i>, clears MDC. May be <i>null</i>
     * @return <code>MDCX</code> which automatically resets MDC (if not <code>null</code>) on close (to state before)
     */
    public static MDCX appendMDC(final Map<String, String> appendContext) {
        // The snapshot is taken before any change, so close also brings back values that
        // appendContext overwrote.
        final Map<String, String> context = MDC.getCopyOfContextMap();
        if (appendContext == null) {
            MDC.clear();
        } else {
            for (Map.Entry<String, String> e : appendContext.entrySet()) {
                MDC.put(e.getKey(), e.getValue());

            }
        }

        // Close replaces the whole MDC with the snapshot, so entries added by anyone while this
        // was open are dropped.
        return new MDCX() {
            @Override
            public void close() {
                safeSetMDC(context);
            }
        };
    }

    /**
     * Temporarily sets the {@link MDC} context.<br>
     * If <i>null</i> is given, the context is cleared instead.
     * @param context Context to replace the current MDC. May be <i>null</i>
     * @return <code>MDCX</code> which automatically resets MDC (if not <code>null</code>) on close (to state before)
     */
    public static MDCX setMDC(final Map<String, String> context) {
        // Same restore rule as appendMDC: close replaces the whole MDC, including changes made
        // after this call.
        final Map<String, String> previousContext = MDC.getCopyOfContextMap();
        safeSetMDC(context);

        return new MDCX() {
            @Override
            public void close() {
                safeSetMDC(previousContext);
            }
        };
    }

    public static MDCE toMDCE(final Map<String, String> map) {
        // An existing MDCE is returned as is, without a copy. Any other map is copied, and null
        // keys and null values are dropped.
        return (map instanceof MDCE) ? ((MDCE) map) : MDCEHandler.mdce(map);
    }

    /**
     * @return MDCE that is empty, but unmodifiable
     */
    public static MDCE mdce() {
        return toMDCE(null);
    }

    /**
     * Returns <i>copy</i> of <code>mdce</code> with replaced <code>entryKey</code>
     * @param mdce The {@link MDCE} to which the entry is to be set.
     * @param entryKey Key of the entry to be set
     * @param entryValue Value of the entry to be set
     * @return Copy of <code>mdce</code> with specified entry
     */
    public static MDCE mdcePut(final MDCE mdce, final String entryKey, final String entryValue) {
        // A null value removes the key, because MDCE never holds null values.
        if (entryValue != null) {
            Map<String, String> map = new HashMap<>(mdce);
            map.put(entryKey, entryValue);
            return toMDCE(map);
        }
        return mdceRemove(mdce, entryKey);
    }

    public static MDCE mdcePutAll(final MDCE mdce, final Map<String, String> entries) {
        // The entries map must not be null. Entries in it with null values are dropped by toMDCE.
        Map<String, String> map = new HashMap<>(mdce);
        map.putAll(entries);
        return toMDCE(map);
    }

    public static MDCE mdceRemove(final MDCE mdce, final String entryKey) {
        // If the key is absent, the same instance is returned and nothing is copied.
        if (mdce.containsKey(entryKey)) {
            Map<String, String> map = new HashMap<>(mdce);
            map.remove(entryKey);
            return toMDCE(map);
        }
        return mdce;
    }

    /**
     * Returns copy of current MDC context.
     * @return {@link MDCE} copy of current copy of MDC context.
     */
    public static MDCE extractMDCE() {
        // When the MDC has no context, this yields an empty MDCE.
        return toMDCE(MDC.getCopyOfContextMap());
    }

    /**
     * Temporarily put {@link MDC} entries.
     * @param key the key parameter
     * @param value the value parameter
     * @return <code>MDCX</code> which automatically resets MDC (if not <code>null</code>) on close (to state before)
     */
    public static MDCX putX(final String key, final String value) {
        // Close restores the whole earlier MDC, not just this key.
        final Map<String, String> context = MDC.getCopyOfContextMap();
        MDC.put(key, value);

        return new MDCX() {
            @Override
            public void close() {
                safeSetMDC(context);
            }
        };
    }

}
