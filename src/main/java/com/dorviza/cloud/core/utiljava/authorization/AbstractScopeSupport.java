/*
 * Gives principals a scope and a feature string by splitting their data at the first slash, and
 * turns that feature string into a query for the same concrete class.
 */
package com.dorviza.cloud.core.utiljava.authorization;

import com.dorviza.cloud.core.utiljava.core.jvm.ObservableLazy;

import org.jooq.lambda.tuple.Tuple2;

abstract class AbstractScopeSupport<P extends ScopeSupport<P>> extends AbstractPrincipal<P> implements ScopeSupport<P> {

	AbstractScopeSupport(final String id, final String scheme, final String data) {
        super(id, scheme, data);
    }

    @Override
    public Scope scope() {
        return _scope.get().v1;
    }

    @Override
    public String featureString() {
        return _scope.get().v2;
    }

    @Override
    public ScopeQuery<P> unbind() {
        // NONE means the data had no slash, so there is no feature string to query.
        if (scope() == Scopes.NONE) {
            throw new UnsupportedOperationException("cannot unbind when no scope");
        }
        return _query.get();
    }

    /**
     * Examples: data "x" gives NONE and ""; "/x" gives ALL and "x"; "b/x" gives a ScopeSpec bound
     * to "b" and "x". data() is already set here, because the super constructor runs before
     * subclass field initialisers.
     */
    private ObservableLazy<Tuple2<Scope, String>> _scope = ObservableLazy.of(() -> {
        Scope s;
        String fs;
        if (!data().contains("/")) {
            s = Scopes.NONE;
            fs = "";
        } else {
            String[] dataParts = data().split("/", 2);
            fs = dataParts[1];
            if (dataParts[0].isEmpty()) {
                s = Scopes.ALL;
            } else {
                s = new ScopeSpec(Binding.of(dataParts[0]));
            }
        }
        return new Tuple2<>(s, fs);
    });

    /**
     * getClass() passes the concrete subclass, for example FeaturePrincipal, so the query is typed
     * for it.
     */
    private ObservableLazy<ScopeQuery<P>> _query = ObservableLazy
            .of(() -> ScopeQuery.fromFeatureString(getClass(), featureString()));
}
