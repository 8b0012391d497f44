package com.zenvotor.reproductorm3u;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: starts the app as the launcher does and drives its views. */
final class Ui {
    private Ui() {}

    static ActivityController<MainActivity> controller;

    /** The launcher's intent, resolved from the manifest, started as MainActivity. */
    static MainActivity launch() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        if (i == null || !MainActivity.class.getName().equals(i.getComponent().getClassName()))
            throw new AssertionError("no launcher activity: " + i);
        controller = Robolectric.buildActivity(MainActivity.class, i).setup();
        idle();
        return controller.get();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper in small steps until the condition holds or the time is up. */
    static boolean until(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (cond.getAsBoolean()) return true;
            try { Thread.sleep(5); } catch (InterruptedException e) { return false; }
        }
        return cond.getAsBoolean();
    }

    /** The status line: the view right after the search box. */
    static TextView status(Activity a) {
        View search = find(a, android.widget.EditText.class, "");
        ViewGroup col = (ViewGroup) search.getParent();
        return (TextView) col.getChildAt(col.indexOfChild(search) + 1);
    }

    /** First view of the type whose text starts with the prefix, searched in the activity. */
    static <T extends TextView> T find(Activity a, Class<T> type, String prefix) {
        T v = find(a.getWindow().getDecorView(), type, prefix);
        if (v == null) throw new AssertionError("no view with text " + prefix);
        return v;
    }

    static <T extends TextView> T find(View root, Class<T> type, String prefix) {
        if (type.isInstance(root) && ((TextView) root).getText().toString().startsWith(prefix))
            return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T v = find(g.getChildAt(i), type, prefix);
                if (v != null) return v;
            }
        }
        return null;
    }
}
