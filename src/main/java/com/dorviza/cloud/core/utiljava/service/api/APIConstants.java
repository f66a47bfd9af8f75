package com.dorviza.cloud.core.utiljava.service.api;

/** definitions used by multiple other classes */
public class APIConstants {
  /** special domain name for inernal API orthogonal definitions */
  public static final String UESKO = "_esko";

  /** domain name for backward compatibility */
  public static final String UTILSCALA = "utilscala";
}
