/*
 * Pairs an APIDomain with a validated code name and interns the pairs in a weak-valued cache keyed
 * by their text form. buildKey writes COMPAT codes bare and other codes as "domain~code", and
 * toString reuses it, so the text of a code can be fed back into lookup.
 */
package com.dorviza.cloud.core.utiljava.service.api;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class APIResultCode {

  /** check pattern of resultcode name */
  private static final Pattern codePattern = Pattern.compile("[\\p{Lower}\\p{Digit}-._]+");

  /**
   * Keys are the buildKey strings, so each (domain, code) pair has one entry while something still
   * references it.
   */
  private static final Cache<String, APIResultCode> instances =
      CacheBuilder.newBuilder().weakValues().build();

  public static APIResultCode lookup(String key) {
    // "a~b" gives domain a and code b, "~b" the GLOBAL domain, and text without "~" falls in
    // COMPAT. For "a~b~c" only a and b are used.
    var split = key.split("~");
    switch (split.length) {
      case 1:
        return define(APIDomain.COMPAT, split[0]);
      default:
        // A non-empty first part goes through APIDomain.define, so an invalid domain name throws
        // before the code is checked.
        return define(split[0].isEmpty() ? APIDomain.GLOBAL : APIDomain.define(split[0]), split[1]);
    }
  }

  private static final void verify(final String code) {
    if (StringUtils.isEmpty(code)) {
      throw new IllegalArgumentException("code cannot be null or empty");
    }
    // Codes are one or more characters drawn from lowercase ASCII letters, digits, "-", "." and
    // "_".
    if (!codePattern.matcher(code).matches()) {
      throw new IllegalArgumentException("code needs to be lowercase, digits and -._");
    }
  }

  static APIResultCode define(APIDomain domain, final String code) {
    final String key = buildKey(domain, code);
    // compute makes the check and the insert one atomic step; an invalid code throws from the
    // constructor inside it, and nothing is stored.
    return instances.asMap().compute(key, (k, v) -> {
      if (v == null) {
        return new APIResultCode(domain, code);
      } else {
        return v;
      }
    });
  }

  private static String buildKey(APIDomain domain, final String code) {
    // COMPAT codes keep their bare name, and GLOBAL's empty name yields "~code". For example
    // "billing" with "not_found" gives "billing~not_found".
    if (APIDomain.COMPAT.equals(domain)) {
      return code;
    } else {
      return domain + "~" + code;
    }
  }

  // instance
  private final APIDomain _domain;

  private final String _code;

  private APIResultCode(APIDomain domain, final String code) {
    verify(code);
    _domain = domain;
    _code = code;
  }

  public String getCode() {
    return _code;
  }

  /** scala style access to code */
  public String code() {
    return _code;
  }

  public APIDomain getDomain() {
    return _domain;
  }

  /** scala style access to domain */
  public APIDomain domain() {
    return _domain;
  }

  @Override
  public int hashCode() {
    // XOR of the two hashes, consistent with equals, which compares both domain and code.
    return _domain.hashCode() ^ _code.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (super.equals(o)) {
      return true;
    }
    if (o instanceof APIResultCode) {
      var a = (APIResultCode) o;
      return (this._domain.equals(a._domain)) && (this._code.equals(a._code));
    }
    return false;
  }

  @Override
  public String toString() {
    return buildKey(_domain, _code);
  }
}
