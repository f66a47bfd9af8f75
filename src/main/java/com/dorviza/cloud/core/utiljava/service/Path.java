/*
 * Builds URL paths by escaping each segment with Guava's path-segment escaper and joining them
 * with "/", and splits and percent-decodes such paths again. Implementations supply only basePath,
 * and the default safePath methods hang escaped segments onto it; the static helpers can also be
 * called without a Path instance.
 */
package com.dorviza.cloud.core.utiljava.service;

import com.google.common.net.UrlEscapers;

import java.util.Arrays;
import java.util.List;

import org.jooq.lambda.Seq;

public interface Path {
  String basePath();

  default String safePath(final String... _sub) {
    return safePath(Arrays.asList(_sub));
  }

  default String safePath(final List<String> _sub) {
    return Path.doSafePathWithBase(basePath(), _sub);
  }

  static String doSafePath(@SuppressWarnings("hiding") final String... _sub) {
    return doSafePath(Arrays.asList(_sub));
  }

  static String doSafePath(@SuppressWarnings("hiding") final List<String> _sub) {
    // Each segment is escaped on its own, so a "/" inside one becomes %2F and stays part of that
    // segment rather than splitting it.
    return Seq.seq(_sub).map(UrlEscapers.urlPathSegmentEscaper().asFunction()::apply).toString("/");
  }

  static String doSafePathWithBase(
      @SuppressWarnings("hiding") final String basePath,
      @SuppressWarnings("hiding") final String... _sub) {
    return doSafePathWithBase(basePath, Arrays.asList(_sub));
  }

  static String doSafePathWithBase(
      @SuppressWarnings("hiding") final String basePath,
      @SuppressWarnings("hiding") final List<String> _sub) {

    // The base itself is never escaped; for example base "/files" with ["a b", "c/d"] gives
    // "/files/a%20b/c%2Fd".
    if (_sub.size() > 0) {
      final Seq<String> escaped = Seq.seq(_sub).map(UrlEscapers.urlPathSegmentEscaper().asFunction()::apply);
      return Seq.<String>of(basePath).append(escaped).toString("/");
    } else {
      return basePath;
    }
  }

  static String[] decodePath(final String path) {
    // String.split keeps a leading empty part but drops trailing empty ones, so "/a%20b/" decodes
    // to ["", "a b"].
    return Seq.seq(Arrays.stream(path.split("/"))).map(Path::decodePathSegment).toArray(String[]::new);
  }

  /** decodes a single percent-encoded path segment */
  static String decodePathSegment(final String string) {
    return PathImpl.decodePathSegment(string);
  }
}
