package com.dorviza.cloud.core.utiljava.authorization;

/**
 * The value of one scope: the part of a scoped principal's data before the first '/', e.g. "acc1"
 * in "esri:acc1/dir.admin".
 */
public final class Binding {
    private final String value;

    private Binding(String value) {
        this.value = value;
    }

    public static Binding of(String value) {
        return new Binding(value);
    }

    public String value() {
        return value;
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Binding && java.util.Objects.equals(value, ((Binding) obj).value);
    }

    @Override
    public String toString() {
        return value;
    }
}
