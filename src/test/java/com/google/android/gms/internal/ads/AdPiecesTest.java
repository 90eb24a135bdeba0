/*
 * Tests three small pieces only through their observable effects. It checks how a handler turns
 * the "content_url_opted_out" entry into booleans, that a provider built from two suppliers
 * creates objects, and that a callable hands on a Context. Collaborators are a dynamic proxy,
 * lambdas or the Robolectric application.
 */
package com.google.android.gms.internal.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class AdPiecesTest {

    @Test
    public void optedOutFlagIsAppliedToTheStore() {
        List<Object> flags = new ArrayList<>();
        // The proxy records the first argument of each call named "f" and returns null for all
        // calls, so only the flags passed to f are observed.
        ll store = (ll) Proxy.newProxyInstance(ll.class.getClassLoader(), new Class<?>[]{ll.class}, (proxy, method, args) -> {
            if (method.getName().equals("f")) {
                flags.add(args[0]);
            }
            return null;
        });
        n00 handler = new o00(store);

        handler.a(Collections.singletonMap("content_url_opted_out", "true"));
        handler.a(Collections.singletonMap("content_url_opted_out", "false"));
        // An absent key is expected to yield false, just like "false", which gives the recorded
        // list true, false, false.
        handler.a(Collections.emptyMap());

        assertEquals(List.of(true, false, false), flags);
    }

    @Test
    public void providerBuildsANewObjectOnEveryGet() {
        yo0 source = new yo0();
        // A direct executor runs tasks on the calling thread, so nothing stays queued after get.
        Executor executor = Runnable::run;
        yk1 provider = oo0.a(() -> source, () -> executor);

        Object first = provider.get();
        assertTrue(first instanceof fa0);
        // Two gets must return distinct instances, so the provider must not cache its result.
        assertNotSame(first, provider.get());
    }

    @Test
    public void initialiserHandsTheContextOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(null, new l1(context).call());
        assertSame(context, g62.e().context);
    }
}
