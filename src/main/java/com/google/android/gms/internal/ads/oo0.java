/*
 * A factory whose get() builds an fa0 from a yo0 source and an Executor, both taken from
 * providers. Instances come only from the static a(), because the constructor is private.
 */
package com.google.android.gms.internal.ads;

import java.util.concurrent.Executor;

public final class oo0 implements yk1 {
    private final jl1<yo0> sourceProvider;
    private final jl1<Executor> executorProvider;

    private oo0(jl1<yo0> provider, jl1<Executor> executorProvider) {
        this.sourceProvider = provider;
        this.executorProvider = executorProvider;
    }

    public static oo0 a(jl1<yo0> provider, jl1<Executor> executorProvider) {
        return new oo0(provider, executorProvider);
    }

    @Override
    public final Object get() {
        // Both providers are read again on every call, so each get() returns a newly constructed
        // fa0.
        fa0 result = new fa0(sourceProvider.get(), executorProvider.get());
        dl1.b(result, "Cannot return null from a non-@Nullable @Provides method");
        return result;
    }

}
