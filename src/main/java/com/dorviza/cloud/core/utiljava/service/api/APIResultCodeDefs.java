package com.dorviza.cloud.core.utiljava.service.api;

/**
 * holder of predefined result code definitions
 */
public final class APIResultCodeDefs {

  /**
   * general resultcodes defined under the "global" domain.
   */
  public static final class GlobalResultCodes {

    /**
     * Defined when the class loads; defining it again with another status throws.
     */
    public static final APIResultCodeDef UNKNOWN_ERROR =
        APIResultCodeDef.define(APIDomain.GLOBAL, 500, "unknown_error");
  }
}
