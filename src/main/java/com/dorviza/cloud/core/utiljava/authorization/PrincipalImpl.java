/*
 * Parses principal strings into typed instances. The text before the first colon picks a class
 * through a scheme table, read by reflection from each class's SCHEME field. That class's parser
 * then builds the instance from the full string, the scheme and the rest. Results are cached by
 * input string with weak values, so equal strings share one instance while it is referenced. It
 * also builds the reverse form, scheme plus colon plus data, for a given class.
 */
package com.dorviza.cloud.core.utiljava.authorization;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.jooq.lambda.Seq;
import org.jooq.lambda.tuple.Tuple2;

class PrincipalImpl {
    /**
     * A lowercase letter first, then lowercase letters, digits, plus, dot or hyphen.
     */
    private static final Pattern SCHEME_PATTERN = Pattern.compile("[a-z][a-z0-9+.\\-]*");

    static String type2scheme(Class<? extends Principal<?>> type) {
        // Returns null for OtherPrincipal, whose null SCHEME keeps it out of the table, and for
        // any class without a parser.
        return TYPE2SCHEME.getOrDefault(type, null);
    }

    static String asString(Class<? extends Principal<?>> type, String data) {
        String scheme = type2scheme(type);
        // Example: FeaturePrincipal with "b/x" gives efi:b/x. A type without a scheme returns data
        // unchanged.
        return scheme != null && !scheme.isEmpty() ? scheme + AuthorizationConstants.COLON + data : data;
    }

    static Class<? extends Principal<?>> scheme2Type(String scheme) {
        // Any scheme missing from the table maps to OtherPrincipal.
        return SCHEME2TYPE.getOrDefault(scheme, OtherPrincipal.class);
    }

    /**
     * Each parser receives the full string as its id. The OtherPrincipal entry also keeps the
     * parsed scheme, and ResourcePrincipal uses the id only.
     */
    private static final Map<Class<? extends Principal<?>>, PrincipalParser> PARSERS;
    static {
        Map<Class<? extends Principal<?>>, PrincipalParser> map = new HashMap<>();
        map.put(FeaturePrincipal.class, (id, scheme, data) -> new FeaturePrincipal(id, data));
        map.put(LicensePrincipal.class, (id, scheme, data) -> new LicensePrincipal(id, data));
        map.put(OktaPrincipal.class, (id, scheme, data) -> new OktaPrincipal(id, data));
        map.put(OAuthPrincipal.class, (id, scheme, data) -> new OAuthPrincipal(id, data));
        map.put(DelegatedPrincipal.class, (id, scheme, data) -> new DelegatedPrincipal(id, data));
        map.put(ResourcePrincipal.class, (id, scheme, data) -> new ResourcePrincipal(id));
        map.put(RepositoryRolePrincipal.class, (id, scheme, data) -> new RepositoryRolePrincipal(id, data));
        map.put(RepositorySystemRolePrincipal.class, (id, scheme, data) -> new RepositorySystemRolePrincipal(id, data));
        map.put(ServicePrincipal.class, (id, scheme, data) -> new ServicePrincipal(id, data));
        map.put(SystemAbilityPrincipal.class, (id, scheme, data) -> new SystemAbilityPrincipal(id, data));
        map.put(SystemRolePrincipal.class, (id, scheme, data) -> new SystemRolePrincipal(id, data));
        map.put(OtherPrincipal.class, (id, scheme, data) -> new OtherPrincipal(id, scheme, data));
        map.put(GrantPrincipal.class, (id, scheme, data) -> new GrantPrincipal(id, data));
        PARSERS = Collections.unmodifiableMap(map);
    }

    /**
     * Reads each class's public static SCHEME field by reflection; a class without one makes
     * initialisation of this class fail. This table must come after the PARSERS block, because
     * static fields initialise in textual order.
     */
    private static final Map<Class<? extends Principal<?>>, String> TYPE2SCHEME = Collections
            .unmodifiableMap(Seq.toMap(Seq.seq(PARSERS.keySet()).map((c) -> {
                try {
                    return new Tuple2<>(c, (String) c.getField(AuthorizationConstants.SCHEME).get(null));
                } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
                    throw new IllegalArgumentException("cannot access " + AuthorizationConstants.SCHEME + " static field", e);
                }
            }).filter(tuple -> tuple.v2 != null)));

    /**
     * Inverse of TYPE2SCHEME, mapping each scheme to its class.
     */
    private static final Map<String, Class<? extends Principal<?>>> SCHEME2TYPE = Collections
            .unmodifiableMap(Seq.toMap(Seq.seq(TYPE2SCHEME).map(tuple -> new Tuple2<>(tuple.v2, tuple.v1))));

    /**
     * Fallback for getOrDefault in the cache loader; it builds an OtherPrincipal in the same way
     * as the mapped OtherPrincipal parser.
     */
    private static final PrincipalParser DEFAULT_PARSER = (id, scheme, data) -> new OtherPrincipal(id, scheme, data);

    static Principal<?> of(String value) {
        try {
            return PARSED_PRINCIPAL.getUnchecked(value);
        } catch (UncheckedExecutionException ex) {
            final Throwable cause = ex.getCause();
            // Runtime failures, such as an invalid scheme or id, are thrown as they are; other
            // causes stay wrapped.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw ex;
        }
    }

    @SuppressWarnings("unchecked")
    static <P extends Principal<P>> P of(Class<P> type, String value) {
        // Unchecked cast with no check of the class here; Principal.of(Class, String) checks it
        // with type.cast.
        return (P) of(PrincipalImpl.asString(type, value));
    }

    // "Role" is accepted as a scheme although it does not match SCHEME_PATTERN
    static Tuple2<String, String> splitScheme(String str) {
        if (str.isEmpty()) {
            throw new IllegalArgumentException("empty principals or query not allowed");
        }

        String scheme;
        String data;
        // Splits at the first colon only, keeping later colons in data. "efi:a:b" gives efi and
        // a:b, and "efi:" gives efi with empty data. ":x" throws because an empty scheme fails the
        // pattern, and "ABC:x" throws because of the uppercase letters.
        String[] parts = str.split(AuthorizationConstants.COLON, 2);
        if (parts.length == 2) {
            if (!"Role".equals(parts[0]) && !SCHEME_PATTERN.matcher(parts[0]).matches()) {
                throw new IllegalArgumentException(parts[0] + " is not a valid uri scheme");
            }
            scheme = parts[0];
            data = parts[1];
        } else {
            scheme = "";
            data = parts[0];
        }
        return new Tuple2<>(scheme, data);
    }

    /**
     * Keyed by the full string. With weak values, an entry is dropped once no caller holds its
     * principal, and the next lookup parses the string again.
     */
    private static final LoadingCache<String, Principal<?>> PARSED_PRINCIPAL = CacheBuilder
            .newBuilder().weakValues()
            .build(CacheLoader
                    .from((final String str) -> {
                        Tuple2<String, String> sid = splitScheme(str);
                        final String scheme = sid.v1;
                        final String data = sid.v2;
                        // The id passed on is the whole input, so the constructor's id check
                        // covers scheme and data together.
                        return PARSERS.getOrDefault(PrincipalImpl.scheme2Type(scheme), DEFAULT_PARSER).of(str, scheme, data);
                    }));
}
