/*
 * Parses API version strings into APIVersionImpl objects held by suite number. It accepts plain
 * numbers whose rendering matches the input exactly, plus a fixed set of alternative spellings. of
 * first maps the decimal renderings and "0000" to the Check constants. It then parses the rest
 * through a weak-valued cache that checks each number by rendering it back with asString.
 * ofOrDefault turns any failure into Check.DEFAULT with a warning.
 */
package com.dorviza.cloud.core.utiljava.service.api;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*package*/ class APIVersionImpl implements APIVersion {

  private static final Logger eskoLog = LoggerFactory.getLogger(APIVersion.class);

  /**
   * Input keys whose rendering may differ from the input, for example "2011" rendering as "20.11"
   * or the Long.MAX_VALUE digits rendering as "0000".
   */
  static final Set<String> key_fumbling =
      Collections.unmodifiableSet(
          new HashSet<String>(
              Arrays.asList(
                  /* these APIs are alternative key rendering (may be used in clients) */
                  Check.vMAX_str, Check.v2011_str, Check.v2111_str, Check.v2203_str)));

  /*package*/ static final Set<String> render_fumbling =
      Collections.unmodifiableSet(
          new HashSet<String>(
              Arrays.asList(
                  /* another rendering of MAXIMUM */
                  Check.v0000_str,
                  /* early APIs used this format */
                  Check.v20_11_str, Check.v21_11_str, Check.v22_03_str)));

  /**
   * A string is accepted if it renders back to itself or is a known alternative key, for example
   * "0042" renders as "0042" and passes, while "42" renders as "0042" and is rejected.
   */
  static private final LoadingCache<String, APIVersion> PARSED_APIVERSION =
      CacheBuilder.newBuilder()
          .weakValues()
          .build(
              CacheLoader.from(
                  ver -> {
                    try {
                      final var suite = Long.parseLong(ver); // maybe throw NumberFormatException
                      final var r = new APIVersionImpl(suite);
                      final var rendered = r.asString();
                      if (rendered.equals(ver) || (
                              key_fumbling.contains(ver) && render_fumbling.contains(rendered)
                          )) {
                        return r;
                      } else {
                        final var er = new IllegalArgumentException("defined version " + ver + " did not match pattern");
                        eskoLog.error(er.getMessage(), er);
                        throw er;
                      }

                    } catch (IllegalArgumentException e) {
                      // NumberFormatException is an IllegalArgumentException, so unparsable
                      // numbers are rethrown here unchanged and without logging.
                      throw e;
                    } catch (Exception e) {
                      eskoLog.error("unknown error during parsing", e);

                      // Any other failure is wrapped, so callers only ever see
                      // IllegalArgumentException from parsing.
                      throw new IllegalArgumentException("non wellformed version defintion", e);
                    }
                  }));

  static APIVersion of(final String ver) {
    // renderings with decimal separators and 0000
    switch (ver) {
      case Check.v0000_str:
        return Check.v0000;

      case Check.v20_11_str:
        return Check.v20_11;

      case Check.v21_11_str:
        return Check.v21_11;

      case Check.v22_03_str:
        return Check.v22_03;

      default:
    }

    // otherwise we are assuming this is a number
    try {
      return PARSED_APIVERSION.getUnchecked(ver);
    } catch (UncheckedExecutionException e) {
      // getUnchecked forces us to extract the original exception.
      final var cause = e.getCause();
      // The loader's IllegalArgumentException arrives wrapped by getUnchecked and is rethrown as
      // the original exception.
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      } else {
        throw e;
      }
    }
  }

  static APIVersion ofOrDefault(final String ver) {
    try {
      return of(ver);
    } catch (Exception e) {
      // Any failure, including a format rejected by the render check, falls back to DEFAULT (suite
      // 2011).
      eskoLog.warn("wrong API version specified {}, will use default", ver, e);
      return Check.DEFAULT;
    }
  }

  private final long _suite;

  APIVersionImpl(long i) {
    _suite = i;
  }

  @Override
  public long suite() {
    return _suite;
  }

  @Override
  public boolean equals(Object o) {
    // Any APIVersion with the same suite counts as equal, since the weak cache may re-create
    // instances for the same string.
    return super.equals(o) || ((o instanceof APIVersion) && (((APIVersion) o).suite() == suite()));
  }

  @Override
  public int hashCode() {
    // Truncating to int keeps equal suites hashing equally, as equals requires.
    return (int) suite();
  }

  @Override
  public String toString() {
    return asString();
  }
}
