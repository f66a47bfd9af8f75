/*
 * Wraps one base path string given at construction and turns away sub-segments, so safePath can
 * only ever yield that base.
 */
package com.dorviza.cloud.core.utiljava.service;

import java.util.List;

public class FixedPath implements Path {

  private final String path;

  public FixedPath(final String segment) {
    path = segment;
  }

  @Override
  public String basePath() {
    return path;
  }

  @Override
  public String safePath(final List<String> _sub) {
    // Any segment at all throws; an empty list goes on to the default, which returns the base
    // unchanged.
    if (_sub.size() != 0) {
      throw new UnsupportedOperationException("Fixed path does not support having any segments");
    } else {
      return Path.super.safePath(_sub);
    }
  }
}
