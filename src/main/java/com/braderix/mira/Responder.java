/*
 * Callback receiving an asynchronous operation's success or error values.
 */
package com.braderix.mira;

public interface Responder {
    public void onResult(Object... args);
    public void onError(Object... args);
}
