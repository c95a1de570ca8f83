/*
 * Tracks which activity was last resumed and whether it still is, and relays resumed, paused and
 * destroyed events to observers. All of this starts once start has registered callbacks on the
 * Application, which RenlaRix.init does; before that no events arrive. The current activity is
 * held through a weak reference, so the helper does not keep it alive. getCurrentActivity and
 * isActivityInForeground read this state. tryToRefreshFirstActivity fills it when no activity has
 * been seen yet.
 */
package com.renlarix.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the app's activities from SDK init on: which one is current, whether it is in the
 * foreground, and observers of their lifecycle.
 */
public class AppLifecycleHelper {

    /**
     * Observer of activity lifecycle events; override the ones of interest.
     */
    public abstract static class ActivityLifecycleObserver {
        public void onActivityResumed(Activity activity) {
        }

        public void onActivityPaused(Activity activity) {
        }

        public void onActivityDestroyed(Activity activity) {
        }
    }

    /**
     * Copy-on-write lets an observer add or remove observers from inside a callback without
     * breaking the loop that is dispatching to it.
     */
    private static final List<ActivityLifecycleObserver> observers = new CopyOnWriteArrayList<>();
    /**
     * Starts empty, so getCurrentActivity returns null until an activity resumes or is handed in.
     */
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private static boolean currentActivityResumed;
    private static Application registeredApplication;

    /**
     * A second start with the same Application returns at once, so repeated init does not register
     * the callbacks twice and deliver every event twice.
     */
    static synchronized void start(Application application) {
        if (registeredApplication == application) {
            return;
        }
        registeredApplication = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // The resumed activity always becomes current, replacing whichever one was current
                // before.
                currentActivity = new WeakReference<>(activity);
                currentActivityResumed = true;
                for (ActivityLifecycleObserver observer : observers) {
                    observer.onActivityResumed(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Only a pause of the current activity clears the flag. For example, after going
                // from A to B, a late pause of A leaves B counted as resumed.
                if (activity == currentActivity.get()) {
                    currentActivityResumed = false;
                }
                for (ActivityLifecycleObserver observer : observers) {
                    observer.onActivityPaused(activity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Clearing the reference only for the current activity keeps a newer current one
                // intact when an older activity is destroyed.
                if (activity == currentActivity.get()) {
                    currentActivity = new WeakReference<>(null);
                    currentActivityResumed = false;
                }
                for (ActivityLifecycleObserver observer : observers) {
                    observer.onActivityDestroyed(activity);
                }
            }
        });
    }

    public static void addActivityLifecycleObserver(ActivityLifecycleObserver observer) {
        // Duplicates are kept: an observer added twice hears each event twice, and each remove
        // takes out one copy.
        observers.add(observer);
    }

    public static void removeActivityLifecycleObserver(ActivityLifecycleObserver observer) {
        observers.remove(observer);
    }

    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /**
     * Whether the activity is the resumed one; for no activity, whether any activity is resumed.
     */
    public static boolean isActivityInForeground(Activity activity) {
        // For example, with B current and resumed, B or null gives true and A gives false. Once B
        // pauses, every argument gives false.
        return currentActivityResumed && (activity == null || activity == currentActivity.get());
    }

    /**
     * An activity an ad is made for counts as the current one until the helper sees another.
     */
    public static void tryToRefreshFirstActivity(Activity activity) {
        // Callbacks registered at init do not see an activity that resumed before it, so the
        // activity passed in stands in. The activity must not be null, and it is marked resumed
        // without the helper checking.
        if (currentActivity.get() == null && !activity.isFinishing()) {
            currentActivity = new WeakReference<>(activity);
            currentActivityResumed = true;
        }
    }
}
