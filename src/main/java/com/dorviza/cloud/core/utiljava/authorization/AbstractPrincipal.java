/*
 * Base for the concrete principals. It holds a validated id together with the scheme and data
 * split from it, and keys equality, hashing and printing on the id alone.
 */
package com.dorviza.cloud.core.utiljava.authorization;

abstract class AbstractPrincipal<P extends Principal<P>> implements Principal<P> {
    AbstractPrincipal(String id, String scheme, String data) {
        super();
        // Rejects any id that is empty or that holds a space, a double quote, a backslash or any
        // character outside printable ASCII, before any field is set.
        AuthorizationConstants.testIdEx(id);
        _id = id;
        _scheme = scheme;
        _data = data;
    }

    @Override
    public String id() {
        return this._id;
    }

    @Override
    public String scheme() {
        return _scheme;
    }

    @Override
    public String data() {
        return _data;
    }

    @Override
    public int hashCode() {
        return this._id.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) { return true; }
        if (obj == null) { return false; }
        // The same id under two different concrete classes is not equal, and scheme and data are
        // not compared.
        if (getClass() != obj.getClass()) { return false; }
        final AbstractPrincipal<?> other = (AbstractPrincipal<?>) obj;
        if (_id == null) {
            if (other._id != null) { return false; }
        } else if (!_id.equals(other._id)) { return false; }
        return true;
    }

    @Override
    public String toString() {
        // For example, a FeaturePrincipal with id "efi:x" prints as Feature(efi:x).
        return getClass().getSimpleName().replace("Principal", "") + "(" + _id + ")";
    }

    private final String _id;
    private final String _scheme;
    private final String _data;
}
