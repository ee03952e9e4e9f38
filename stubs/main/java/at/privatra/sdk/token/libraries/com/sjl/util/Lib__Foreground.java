/*
 * Stand-in for the "Foreground" helper (com.sjl.util.Foreground) that the token SDK ships repackaged
 * under at.privatra.sdk.token.libraries; no registry serves it. Only the members the SDK calls.
 */
package at.privatra.sdk.token.libraries.com.sjl.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners when the app goes to the background (no activity resumed for CHECK_DELAY ms
 * after a pause) and when it comes back.
 */
public class Lib__Foreground implements Application.ActivityLifecycleCallbacks {
    private static final long CHECK_DELAY = 500;
    private static Lib__Foreground instance;

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private boolean foreground;
    private boolean paused = true;
    private Runnable check;

    /**
     * @throws IllegalStateException when no Application can be obtained from the context
     */
    public static synchronized Lib__Foreground get(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            if (!(appContext instanceof Application)) {
                throw new IllegalStateException("Foreground is not initialised and cannot obtain the Application object");
            }
            instance = new Lib__Foreground();
            ((Application) appContext).registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        boolean wasBackground = !foreground;
        foreground = true;
        if (check != null) {
            handler.removeCallbacks(check);
        }
        if (wasBackground) {
            // In this stub a listener that throws stops the loop and the exception escapes onto
            // the main thread, here and in the delayed background check below, whereas
            // com.sjl.util.Foreground wraps each listener call in a try/catch that logs the error
            // and goes on to the next listener.
            for (Listener listener : listeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;
        if (check != null) {
            handler.removeCallbacks(check);
        }
        check = () -> {
            if (foreground && paused) {
                foreground = false;
                for (Listener listener : listeners) {
                    listener.onBecameBackground();
                }
            }
        };
        handler.postDelayed(check, CHECK_DELAY);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
