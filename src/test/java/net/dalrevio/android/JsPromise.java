/*
 * Stands in for a JS promise in tests by recording the last outcome in public fields. resolve
 * stores value. Every reject overload funnels into reject(code, message), so a test only needs to
 * read code and message. Nothing records which of resolve or reject happened, and a later call
 * overwrites earlier fields, so each call under test needs its own instance.
 */
package net.dalrevio.android;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

/**
 * Plays the JS side of a promise: keeps what the module resolved, or the code it rejected with.
 * React Native's PromiseImpl builds a native map on reject, which the JVM can't load.
 */
public class JsPromise implements Promise {
    public Object value;
    public String code;
    public String message;

    @Override public void resolve(Object value) { this.value = value; }
    @Override public void reject(String code, String message) { this.code = code; this.message = message; }
    /**
     * The Throwable is reduced to its message, and the stack trace is not kept.
     */
    @Override public void reject(String code, Throwable throwable) { reject(code, throwable.getMessage()); }
    @Override public void reject(String code, String message, Throwable throwable) { reject(code, message); }
    @Override public void reject(Throwable throwable) { reject(null, throwable.getMessage()); }
    /**
     * The userInfo map is always ignored: none of these overloads keep it.
     */
    @Override public void reject(Throwable throwable, WritableMap userInfo) { reject(null, throwable.getMessage()); }
    /**
     * The message is left null. The cast selects the String overload, because a bare null would
     * match both reject(String, String) and reject(String, WritableMap).
     */
    @Override public void reject(String code, WritableMap userInfo) { reject(code, (String) null); }
    @Override public void reject(String code, Throwable throwable, WritableMap userInfo) { reject(code, throwable.getMessage()); }
    @Override public void reject(String code, String message, WritableMap userInfo) { reject(code, message); }
    @Override public void reject(String code, String message, Throwable throwable, WritableMap userInfo) { reject(code, message); }
    @Override public void reject(String message) { reject(null, message); }
}
