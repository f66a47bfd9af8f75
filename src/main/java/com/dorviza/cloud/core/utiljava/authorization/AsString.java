/*
 * Types whose JSON form is the single string that asString returns.
 */
package com.dorviza.cloud.core.utiljava.authorization;

import com.fasterxml.jackson.annotation.JsonValue;

public interface AsString {
    @JsonValue
    String asString();
}
