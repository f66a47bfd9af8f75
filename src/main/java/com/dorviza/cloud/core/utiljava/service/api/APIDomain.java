/*
 * Interns domain names for API result codes in a weak-valued Guava cache, so each live name maps
 * to a single APIDomain. Public names come through define, which rejects empty strings, and the
 * cache loader checks the pattern. Two reserved domains, COMPAT ("-") and GLOBAL (""), fail that
 * pattern. The static blocks put them into the cache directly instead, and the static fields keep
 * them from being collected.
 */
package com.dorviza.cloud.core.utiljava.service.api;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** the domain of a #APIResultCode */
public final class APIDomain {

  private static final Logger eskoLog = LoggerFactory.getLogger(APIDomain.class);

  /** check pattern of domainname (compliant to domain name, but lower case only) */
  private static final Pattern domainPattern =
      Pattern.compile("[\\p{Lower}\\p{Digit}][\\p{Lower}\\p{Digit}-]{0,54}");

  /**
   * Values are weak, so a domain nobody references can be dropped and later re-created; equality
   * therefore rests on the name, not on identity.
   */
  private static final LoadingCache<String, APIDomain> instances =
      CacheBuilder.newBuilder()
          .weakValues()
          .build(
              CacheLoader.from(
                  name -> {
                    // A name that fails the pattern throws here, and getUnchecked wraps that in
                    // UncheckedExecutionException, which define unwraps.
                    verify(name);
                    return new APIDomain(name);
                  }));

  /** domain for backward compatibility */
  static final APIDomain COMPAT;

  static {
    try {
      // The Callable bypasses the loader and its verify, which lets "-" in even though a name may
      // not start with a dash.
      COMPAT = instances.get("-", () -> new APIDomain("-"));
    } catch (ExecutionException e) {
      eskoLog.error("should not occur", e);
      if (e.getCause() instanceof RuntimeException) {
        throw (RuntimeException) e.getCause();
      } else {
        throw new IllegalStateException(e);
      }
    }
  }

  /** domain for global defintions */
  static final APIDomain GLOBAL;

  static {
    try {
      // The empty name for GLOBAL is only reachable through this constant, since define rejects
      // empty names.
      GLOBAL = instances.get("", () -> new APIDomain(""));
    } catch (ExecutionException e) {
      eskoLog.error("should not occur", e);
      if (e.getCause() instanceof RuntimeException) {
        throw (RuntimeException) e.getCause();
      } else {
        throw new IllegalStateException(e);
      }
    }
  }

  private static final void verify(final String domain) {
    // The pattern takes 1 to 55 characters, begins with a lowercase ASCII letter or a digit, and
    // then allows lowercase letters, digits and dashes.
    if (!domainPattern.matcher(domain).matches()) {
      throw new IllegalArgumentException("domain needs to be lowercase, digits and dashes");
    }
  }

  /**
   * provides a #APIDomain object for the given name. Use this to defined #APIResultCodeDef
   * @param name of domain
   * @return object if check succeeds
   * @throws IllegalArgumentException on failuer
   */
  public static APIDomain define(final String name) {
    if (StringUtils.isEmpty(name)) {
      throw new IllegalArgumentException("domain name cannot be empty");
    }
    try {
      return instances.getUnchecked(name);
    } catch (UncheckedExecutionException e) {
      // The original IllegalArgumentException from verify is rethrown, so callers see the real
      // cause rather than the cache wrapper.
      if (e.getCause() instanceof RuntimeException) {
        throw (RuntimeException) e.getCause();
      } else {
        throw e;
      }
    }
  }

  // instance
  private final String _name;

  private APIDomain(final String name) {
    _name = name;
  }

  public String getName() {
    return _name;
  }

  /** scala style access to name */
  public String name() {
    return _name;
  }

  @Override
  public int hashCode() {
    return _name.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    // Object.equals is identity, which gives a fast path before the name comparison.
    if (super.equals(o)) {
      return true;
    }
    if (o instanceof APIDomain) {
      var a = (APIDomain) o;
      return this._name.equals(a._name);
    }
    return false;
  }

  @Override
  public String toString() {
    return _name;
  }
}
