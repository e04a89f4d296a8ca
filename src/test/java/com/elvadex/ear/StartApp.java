/*
 * Drives the app inside Robolectric the way a person at the device would, and prints what happens
 * instead of asserting. start sets up logging and an H.264 encoder, can grant permissions, and
 * opens the launch activity. stack holds one controller per open screen, and its last entry is the
 * visible one. run advances the main looper in 100 ms steps; after each step it opens the
 * activities the app started, drops finished ones and resumes the screen they uncover. tap and
 * find locate a view on the top screen or its showing dialog, and printScreen walks the visible
 * view tree.
 */
package com.elvadex.ear;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The app's start in its host: creates the real App, launches the launcher activity as a user
 * does, runs the main looper for ear.seconds (default 8), then prints the log and the screen.
 * ear.agree=true agrees to the privacy prompt; ear.grant=true grants the app's permissions and
 * turns Bluetooth on, as a user who allowed them before; ear.taps lists views to tap one after another
 * (an id name, a shown text, or "back"), each followed by ear.tapSeconds (default 3) of running.
 * Not part of the test run (the name matches no test pattern): the README starts it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Controllers of the open screens, oldest first: top() reads the last one, open pushes a new
     * one, and run removes any whose activity is finishing.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Application app;

    @Test
    public void start() throws Exception {
        // Sends android.util.Log output to the console, so the app's log lines appear among the ==
        // lines.
        ShadowLog.stream = System.out;
        // The host's H.264 encoder, as a device has one: it hands on the picture's bytes.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(4 << 20, 4 << 20,
                (in, out) -> out.put(in)));
        app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("ear.grant")) {
            // Grants every permission the manifest requests, as read from the package info with
            // GET_PERMISSIONS.
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        // With the default of 8 seconds, run takes 80 looper steps of 100 ms.
        run(Long.getLong("ear.seconds", 8));
        printScreen();
        String taps = System.getProperty("ear.taps", "");
        // An unset ear.taps gives the single entry "", which the check below skips; once no screen
        // is open, the remaining taps are skipped too.
        for (String tap : taps.split(",")) {
            if (tap.trim().isEmpty() || stack.isEmpty()) {
                continue;
            }
            System.out.println("== tap " + tap.trim());
            tap(tap.trim());
            run(Long.getLong("ear.tapSeconds", 3));
            printScreen();
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) {
            // The covered screen is paused and stopped before the new one is set up, which is the
            // order Android uses when one activity starts over another.
            stack.get(stack.size() - 1).pause().stop();
        }
        System.out.println("== opens " + type.getSimpleName());
        stack.add(Robolectric.buildActivity(type, intent).setup());
    }

    private void run(long seconds) throws Exception {
        // Each step is 100 ms, so 3 seconds gives 30 steps; the loop ends early once the last
        // screen closes.
        for (long t = 0; t < seconds * 10 && !stack.isEmpty(); t++) {
            // idleFor moves the looper's clock on and runs its due tasks, while the sleep gives
            // threads outside the looper real time to do their work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Agree is clicked only when the latest dialog still shows and contains btn_agree, so
            // other dialogs are left for ear.taps.
            if (Boolean.getBoolean("ear.agree") && dialog != null && dialog.isShowing()
                    && dialog.findViewById(R.id.btn_agree) != null) {
                System.out.println("== tap Agree");
                dialog.findViewById(R.id.btn_agree).performClick();
            }
            Intent next;
            // Drains every start the app asked for in this step: its own activities are pushed,
            // and anything else is only reported by its action.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    open(next);
                } else {
                    System.out.println("== asks the system for " + next.getAction());
                }
            }
            boolean topClosed = false;
            // Walks from the end so that remove(i) never shifts an index still to be visited; a
            // finishing screen below the top is closed as well.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    System.out.println("== closes " + stack.get(i).get().getClass().getSimpleName());
                    // True when the removed entry was the top at that moment, so removing the top
                    // and then the screen beneath it still counts.
                    topClosed |= i == stack.size() - 1;
                    stack.remove(i).pause().stop().destroy();
                }
            }
            if (topClosed && !stack.isEmpty()) {
                // open stopped the uncovered screen, so it goes through restart and resume to
                // become the visible top again.
                stack.get(stack.size() - 1).restart().resume();
            }
        }
        if (stack.isEmpty()) {
            System.out.println("== the app has no screen open");
        }
    }

    private void tap(String what) {
        if (what.equals("back")) {
            top().onBackPressed();
            return;
        }
        Dialog dialog = shownDialog();
        // A dialog shown on the top screen covers it and takes the tap; otherwise the screen's own
        // decor view is searched.
        View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        View view = find(root, what);
        if (view == null) {
            System.out.println("== nothing to tap: " + what);
        } else {
            view.performClick();
        }
    }

    private View find(View root, String what) {
        // Matches a view by its id's entry name or a text view's exact text; the first hit in
        // pre-order wins, so a parent's id beats a child's text.
        View view = find(root, v -> what.equals(idName(v))
                || v instanceof TextView && what.equals(((TextView) v).getText().toString()));
        // A label that cannot be clicked stands for its row: the first CheckBox under the label's
        // parent is tapped, or the label itself when the row has none.
        if (view != null && !(view instanceof CheckBox) && !view.isClickable() && view.getParent() instanceof ViewGroup) {
            // a list row's label: tap the row's check box beside it
            View box = find((View) view.getParent(), v -> v instanceof CheckBox);
            return box != null ? box : view;
        }
        return view;
    }

    /**
     * Searches depth-first, parent before children, and returns null when nothing in the tree
     * matches.
     */
    private View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The latest dialog, while it shows on the top screen. */
    private Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        Context context = dialog.getContext();
        // Unwraps context wrappers until an Activity or a plain context is reached, so a dialog is
        // matched only to the screen that owns it.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // Comparing identity with top() keeps a dialog still showing on a covered screen out of
        // taps and printouts.
        return context == top() ? dialog : null;
    }

    private static String idName(View view) {
        // Views without an id, and ids the resources cannot name, give "", which find and print
        // treat as no id.
        if (view.getId() == View.NO_ID) {
            return "";
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private void printScreen() {
        if (stack.isEmpty()) {
            return;
        }
        Activity activity = top();
        System.out.println("== screen: " + activity.getClass().getSimpleName()
                + " (locale " + activity.getResources().getConfiguration().getLocales().get(0) + ")");
        print(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = shownDialog();
        if (dialog != null) {
            System.out.println("== dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== latest toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void print(View view, String indent) {
        // A view that is hidden or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        if (view instanceof TextView) {
            // Check boxes are text views too, so their state is printed before the label as [x] or
            // [ ].
            String checked = view instanceof CheckBox ? (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") : "";
            System.out.println(indent + checked + (id.isEmpty() ? "" : id + ": ") + ((TextView) view).getText());
        } else if (view instanceof ImageView && !id.isEmpty()) {
            Drawable drawable = ((ImageView) view).getDrawable();
            // 0 means there is no drawable or it was not created from a resource; it is printed as
            // (none).
            int res = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
            System.out.println(indent + id + ": image " + (res == 0 ? "(none)" : view.getResources().getResourceEntryName(res)));
        } else if (!id.isEmpty() && !(view instanceof ViewGroup)) {
            System.out.println(indent + id + " (" + view.getClass().getSimpleName() + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children keep the same indent, so the printout is a flat list in tree order.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
