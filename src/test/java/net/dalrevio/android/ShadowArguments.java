/*
 * Swaps Arguments.createMap for a plain JavaOnlyMap, so module code that builds result maps runs
 * on the JVM when a test lists this shadow in its Config.
 */
package net.dalrevio.android;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Arguments.createMap() makes a WritableNativeMap, which loads React Native's native library; on
 * the JVM the tests and the example take a JavaOnlyMap instead.
 */
@Implements(Arguments.class)
public class ShadowArguments {

    /**
     * Only createMap is replaced; other Arguments methods keep their real code.
     */
    @Implementation
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
