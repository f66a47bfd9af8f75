/*
 * Turns principal queries into QueryablePrincipals bound to this context's QueryMatrix. Queries
 * can come as text, collections, parsed sets or a JSON session profile. It can also bind one
 * context to the current thread while a body runs. Every entry point ends in
 * principals(Principals), which reuses a value already bound to the same matrix or binds through a
 * per-instance cache. Subclasses supply the matrix and the ObjectMapper used to read profiles.
 */
package com.dorviza.cloud.core.utiljava.authorization;

import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.IOException;
import java.util.function.Supplier;

import org.jooq.lambda.Seq;

public abstract class PrincipalContext {
    public static PrincipalContext threadBound() {
        // Returns null when no context is bound; callers that need a context use threadBoundEx
        // instead.
        PrincipalContext ret= threadPC.get();
        if (ret==null) {
            // nothing bound: free the threadlocal.
            threadPC.remove();
        }
        return ret;
    }

    public static PrincipalContext threadBoundEx() {
        PrincipalContext ret= threadBound();
        if (ret==null) {
            throw new IllegalStateException("tried to obtain a thread bound principal context when none was bound");
        }
        return ret;
    }

    /**
     * Nested calls restore the outer context when the inner body returns or throws, so a context
     * never outlives its body on the thread.
     */
    static <T> T threadBind(PrincipalContext pc, Supplier<T> body) {
        // stash the current value, if any
        PrincipalContext old_pc = threadPC.get();
        try {
            // bind the given context in tls.
            threadPC.set(pc);
            // run the function 
            return body.get();
        } finally {
            // restore the previous value, if any
            if (old_pc != null) {
                threadPC.set(old_pc);
            } else {
                threadPC.remove();
            }
        }
    }

    public QueryablePrincipals principals(String query) {
        return this.principals(Principals.of(query));
    }

    public <P extends Principal<?>> QueryablePrincipals principals(Iterable<P> principals) {
        return this.principals(Principals.of(principals));
    }

    public <P extends Principal<?>> QueryablePrincipals principals(Seq<P> principals) {
        return this.principals(Principals.of(principals));
    }

    public QueryablePrincipals principals(Principals principals) {
        try {
            if (principals instanceof QueryablePrincipals) {
                // check if we need to rebind this
                QueryablePrincipals bqp = (QueryablePrincipals) principals;
                // Matrix identity, not equality, decides reuse. A value bound to another matrix is
                // unbound and then bound again to this context.
                return bqp.matrix() == matrix() ? bqp : parsedPrincipals.getUnchecked(bqp.unbind());
            } else {
                return parsedPrincipals.getUnchecked(principals);
            }
        } catch (UncheckedExecutionException ex) {
            // The cache wraps loader failures, so a runtime cause is rethrown to give callers the
            // loader's own exception type, while checked causes stay wrapped.
            final Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw ex;
        }
    }

    public QueryablePrincipals principals(TextNode query) {
        return this.principals(query.asText());
    }

    public QueryablePrincipals principalsFromSessionProfile(TreeNode sessionProfile) {
        // A missing prpl field, or a value that is not text, falls back to the empty query string.
        TreeNode p = sessionProfile.get(AuthorizationConstants.PRPL);
        if (p instanceof TextNode) {
            return this.principals((TextNode) p);
        } else {
            return this.principals("");
        }
    }

    public QueryablePrincipals principalsFromSessionProfile(String sessionProfile) {
        try {
            // JSON read failures are rethrown as IllegalStateException.
            return this.principalsFromSessionProfile(this.jsonContext().readTree(sessionProfile));
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public QueryablePrincipals principalsFromSessionProfile(byte[] sessionProfile) {
        try {
            return this.principalsFromSessionProfile(this.jsonContext().readTree(sessionProfile));
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public abstract QueryMatrix matrix();

    protected abstract ObjectMapper jsonContext();

    public <T> T threadBind(Supplier<T> body) {
        return threadBind(this, body);
    }

    protected PrincipalContext() { super(); }

    /**
     * Holds the context that threadBind has bound for each thread.
     */
    private static final ThreadLocal<PrincipalContext> threadPC = new ThreadLocal<>();

    /**
     * Per-context cache from unbound principals to their binding with this context. Weak values
     * let unused bindings be collected, and the loader assumes every key is a PrincipalsImpl.
     */
    protected final LoadingCache<Principals, QueryablePrincipals> parsedPrincipals = CacheBuilder
            .newBuilder().weakValues()
            .build(CacheLoader.from((final Principals p) -> ((PrincipalsImpl) p).bind(this)));
}
