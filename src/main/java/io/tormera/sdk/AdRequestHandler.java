/*
 * A single suspend-style call that turns an AdRequest into an AdResponse.
 */
package io.tormera.sdk;

import kotlin.coroutines.Continuation;

public interface AdRequestHandler {

    Object fetch(final AdRequest request, final Continuation<? super AdResponse> continuation);
}
