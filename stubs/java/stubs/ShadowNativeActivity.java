package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the game engine (its native library is not rebuilt): NativeActivity.onCreate loads
 * the engine's .so, which cannot happen under Robolectric, so this shadow runs Activity.onCreate
 * alone. The engine's own work, and its calls into GameActivity, are not played here.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject private NativeActivity nativeActivity;

    @Implementation
    protected void onCreate(Bundle saved) {
        // Unlike the real NativeActivity.onCreate, this never loads the library or takes the
        // window's surface or input queue.
        reflector(ActivityReflector.class, nativeActivity).onCreate(saved);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle saved);
    }
}
