/*
 * Binds a result code to one HTTP status in a weak-valued cache keyed by APIResultCode. Entries
 * come either from lookup, which creates a placeholder without a trace if the code is unknown, or
 * from define, which records a Throwable at the defining call site. A later define replaces a
 * placeholder. Redefining an already defined code with the same status only logs warnings; a
 * different status throws. Status mismatches seen by lookup are logged, but the stored status is
 * kept.
 */
package com.dorviza.cloud.core.utiljava.service.api;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.hash.Hashing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APIResultCodeDef {

  private static final Logger eskoLog = LoggerFactory.getLogger(APIResultCodeDef.class);

  private static final Cache<APIResultCode, APIResultCodeDef> instances =
      CacheBuilder.newBuilder().weakValues().build();

  private static final void verify(int status) {
    // Only the HTTP status range 100 to 599 is accepted; the constructor calls this, so every
    // stored definition is in range.
    if (status >= 100 && status <= 599) {
      return;
    } else {
      throw new IllegalArgumentException("valid http status codes need to be in range 100-599");
    }
  }

  static APIResultCodeDef lookup(String key) {
    // Splits at the first space only, so "404 billing~not_found" gives status 404 and code text
    // "billing~not_found"; a non-numeric status throws NumberFormatException.
    final var split = key.split(" ", 2);
    if (split.length != 2) {
      throw new IllegalArgumentException("cannot parse: " + key);
    }
    final var status = Integer.parseInt(split[0]);
    return lookup(APIResultCode.lookup(split[1]), status);
  }

  static APIResultCodeDef lookup(APIResultCode code, int status) {
    // An unknown code is stored with the requested status and no trace, so a later define can
    // still take it over.
    var def = instances.asMap().compute(code, (key, value) -> {
      if (value == null) {
        return new APIResultCodeDef(code, status, false /* not defined from here */);
      } else {
        return value;
      }
    });
    // The stored entry wins even when the status differs; the mismatch is only logged.
    if (def._status != status) {
      eskoLog.warn("{} lookup status mismatch {}", def, status);
    }
    return def;
  }

  public static APIResultCodeDef define(APIResultCode code, int status) {

    // All three cases run inside compute, so a concurrent lookup or define of the same code sees
    // either the old or the new entry, never both.
    return instances.asMap().compute(code, (key, def) -> {
      if (def == null) {
        return new APIResultCodeDef(code, status, true /* defined from here */);
      } else if (def._definitionTrace != null) {
        eskoLog.warn("{} was already defined at", (Object) def, (Throwable) def._definitionTrace);
        if (def._status != status) {
          final var problem = new IllegalStateException("tried do redefine with new status");
          eskoLog.error(
              "{} tried to redefine with status {}", (Object) def, (Integer) status, (Throwable) problem);
          // Throwing inside compute leaves the existing definition in place.
          throw problem;
        } else {
          eskoLog.warn("{} point of double define at", (Object) def, (Integer) status, (Throwable) new Throwable("redefinition trace"));
          return def;
        }
      } else {
        // only looked up so far: warn on a status mismatch and replace with the definition
        if (def._status != status) {
          eskoLog.warn("previous lookup {} did not match status {} ", (Object) def, status);
        }
        // A placeholder from lookup is replaced even if its status differs, so the defined status
        // wins from here on.
        return new APIResultCodeDef(code, status, true /* defined from here */);
      }
    });

  }

  /** define a result def in an APIDomain */
  public static APIResultCodeDef define(APIDomain domain, int status, final String code) {
    return define(APIResultCode.define(domain, code), status);
  }

  /** define a result def in the backward compatibility domain */
  public static APIResultCodeDef bad_defineBackwardCompat(int status, final String code) {
    return define(APIResultCode.define(APIDomain.COMPAT, code), status);
  }

  // =====================================
  // instance

  private final APIResultCode _resultCode;

  private final int _status;

  private final Throwable _definitionTrace;

  private APIResultCodeDef(APIResultCode code, int status, boolean traceDefinition) {
    verify(status);
    _resultCode = code;
    _status = status;
    // The Throwable is created only to capture the caller's stack, which define logs when the code
    // is defined a second time.
    if (traceDefinition) {
      _definitionTrace = new Throwable("definition trace");
    } else {
      _definitionTrace = null;
    }
  }

  public APIResultCode getResultCode() {
    return _resultCode;
  }

  /** scala style access to resultCode */
  public APIResultCode resultCode() {
    return _resultCode;
  }

  public int getStatus() {
    return _status;
  }

  /** scala style access to status */
  public int status() {
    return _status;
  }

  @Override
  public int hashCode() {
    // Status and result code hash are packed into one long and run through murmur3, consistent
    // with equals comparing both.
    return Hashing.murmur3_32_fixed()
        .hashLong((long) _status << 32 | (resultCode().hashCode()))
        .asInt();
  }

  @Override
  public boolean equals(Object o) {
    if (super.equals(o)) {
      return true;
    }
    if (o instanceof APIResultCodeDef) {
      var a = (APIResultCodeDef) o;
      return this._resultCode.equals(a._resultCode) && (this._status == a._status);
    }
    return false;
  }

  @Override
  public String toString() {
    return _status + " " + resultCode();
  }
}
