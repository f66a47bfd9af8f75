package com.dorviza.cloud.core.utiljava.service.api;

import com.google.common.primitives.Ints;

/**
 * encapsulates logic to parse and work with APIVersions
 * <ul>
 *  <li>indenifying 0000 with the maximum value and renders the maximum as 0000
 *  <li>(~) allowing 2203 style but renders as 22.03
 * </ul>
 * note: when you define a new version
 * <ul>
 * <li>add as <code>{code v2325 = APIVersion.of("2325")}</code> to {@code APIVersion.Check.}.
 * <li>if #LATEST should point to later version place as {@code v2325} as well
 * <li>if version renders differently, add this version to {@code render_fumbling} list
 * </ul>
 *
 * @see Check
 */
public interface APIVersion extends Comparable<APIVersion> {

  /**
   * well known API versions
   */
  final static class Check {
    /**
     * well known versions
     * @see APIVersionImpl#key_fumbling
     * @see APIVersionImpl#render_fumbling
     * @see APIVersion#asString()
     */
    final static String v20_11_str = "20.11";
    /**
     * These strings are switch cases in APIVersionImpl.of, so they must stay compile-time
     * constants.
     */
    final static String v2011_str = "2011";
    final static String v21_11_str = "21.11";
    final static String v2111_str = "2111";
    final static String v22_03_str = "22.03";
    final static String v2203_str = "2203";
    final static String v0000_str = "0000";

    /**
     * version numbers specific for API.
     * please keep the symbols sorted by API version number to simplify merging.
     * <br>
     * IMPORTANT!!! CHECK that renderings are matched in {@link APIVersionImpl#render_fumbling}
     */
    public final static APIVersion v2011 = APIVersion.of(v2011_str);
    public final static APIVersion v2111 = APIVersion.of(v2111_str);
    public final static APIVersion v2203 = APIVersion.of(v2203_str);
    /**
     * 2325 has no dotted form, so it parses from and renders as plain "2325".
     */
    public final static APIVersion v2325 = APIVersion.of("2325");

    /**
     * DEFAULT and MINIMUM are the same version, 2011.
     */
    public static final APIVersion DEFAULT = v2011;
    public static final APIVersion MINIMUM = DEFAULT;
    public static final APIVersion LATEST = v2325;

    /**
     * Long.MAX_VALUE as text; it renders as "0000" and is accepted only through key_fumbling.
     */
    final static String vMAX_str = "9223372036854775807";

    /** this is the maximum API version */
    public static final APIVersion MAXIMUM = APIVersion.of(vMAX_str);

    /** the maximum version, rendered as 0000 */
    public static final APIVersion v0000 = MAXIMUM;

    /** for readabilty please use {@link #v2011} */
    public static final APIVersion v20_11 = v2011;

    /** for readabilty please use {@link #v2111} */
    public static final APIVersion v21_11 = v2111;

    /** for readabilty please use {@link #v2203} */
    public static final APIVersion v22_03 = v2203;

  }

  /**
   * handling on current version based on a modifyer add mode
   * used to set different versions
   */
  public enum AddMode {
    /** run as if this version was configured, means that if current version is higher, handle as this version */
    FORCE,

    /** this input is a baseline for later increasing by add, put only if current version is lower than this */
    BASELINE,
    /** add version only when no version in envelope has specified. */
    DEFAULT,

    /** add version unconditionally */
    OVERRIDE
  }

  /** parse a version from a given string, allowing for both old and new style formating */
  static APIVersion of(final String ver) {
    return APIVersionImpl.of(ver);
  }

  /** parse a version from a given string, or return default, but log a warning if versions is incorrect  */
  static APIVersion ofOrDefault(final String ver) {
    return APIVersionImpl.ofOrDefault(ver);
  }

  // ===========================================================================
  /** the suite number as parsed */
  long suite();

  /** renders the API according to its rules */
  default String asString() {
    // MAXIMUM renders as "0000", so "0000" stands for the highest version, not zero.
    if (suite() == Long.MAX_VALUE) {
      return Check.v0000_str;
    }
    // versions rendered with decimal seperators
    if ((suite() == 2011)) {
      return Check.v20_11_str;
    }
    if ((suite() == 2111)) {
      return Check.v21_11_str;
    }
    if ((suite() == 2203)) {
      return Check.v22_03_str;
    }

    // Other suites are zero-padded to four digits, e.g. 325 renders as "0325".
    return String.format("%04d", suite());
  }

  // ===========================================================================
  @Override
  default int compareTo(final APIVersion o) {
    // saturatedCast clamps the long difference to int, e.g. MAXIMUM compared to 2011 gives
    // Integer.MAX_VALUE instead of wrapping.
    return Ints.saturatedCast(suite() - o.suite());
  }

  /** greaterequal operator for APIVersions */
  default boolean gte(final APIVersion x) {
    return compareTo(x) >= 0;
  }

  /** greater operator for APIVersions */
  default boolean gt(final APIVersion x) {
    return compareTo(x) > 0;
  }

  /** loesserequal operator for APIVersions */
  default boolean lte(final APIVersion x) {
    return compareTo(x) <= 0;
  }

  /** lesser operator for APIVersions */
  default boolean lt(final APIVersion x) {
    return compareTo(x) < 0;
  }
}
