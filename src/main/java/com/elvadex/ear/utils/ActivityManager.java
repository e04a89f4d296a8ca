/*
 * Tracks the app's live activities through lifecycle callbacks, oldest first, so all can be
 * finished at once and their classes returned. init must run before anything else: it stores the
 * Application that startActivity launches from and registers the callbacks that fill the list.
 * Only the created and destroyed events change the list.
 */
package com.elvadex.ear.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's open activities, oldest first.
 */
public class ActivityManager {
    private static final ActivityManager instance = new ActivityManager();
    private final List<Activity> activities = new ArrayList<>();
    /**
     * Set by init; startActivity uses it as the context.
     */
    private Application application;

    public static ActivityManager getInstance() {
        return instance;
    }

    public void init(Application app) {
        application = app;
        // Lifecycle callbacks run on the main thread, where the list is changed.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Added at creation and removed only at destruction, so a finishing activity stays
                // listed until onDestroy.
                activities.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /** Finishes every open activity; returns their classes, oldest first. */
    public List<Class<?>> finishAllActivities() {
        List<Class<?>> classes = new ArrayList<>();
        // Walks a copy, so removals from the list during the loop cannot break the iteration.
        for (Activity activity : new ArrayList<>(activities)) {
            // The classes let a caller start the same screens again afterwards.
            classes.add(activity.getClass());
            activity.finish();
        }
        return classes;
    }

    public void startActivity(Class<?> clazz) {
        Intent intent = new Intent(application, clazz);
        // Starting from the application rather than an activity requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(intent);
    }
}
