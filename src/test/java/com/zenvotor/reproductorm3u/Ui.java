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

    /** Saves the list as the app's own lista.m3u, then starts the app, which loads it. */
    static MainActivity launchWith(String m3u) throws Exception {
        write(new Store(RuntimeEnvironment.getApplication()).listFile(), m3u);
        MainActivity a = launch();
        until(() -> !status(a).getText().toString().startsWith("Abre un archivo"), 5000);
        return a;
    }

    /** Closes the running screen and starts the app again as a new process would. */
    static MainActivity restart() throws Exception {
        controller.pause().stop().destroy();
        newProcess();
        return launch();
    }

    /** Forgets what a process keeps in memory (the favorites cache). */
    static void newProcess() throws Exception {
        java.lang.reflect.Field f = Store.class.getDeclaredField("favs");
        f.setAccessible(true);
        f.set(null, null);
    }

    static void write(java.io.File f, String text) throws java.io.IOException {
        java.nio.file.Files.write(f.toPath(), text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Clicks the button whose text starts with the label. */
    static void click(Activity a, String label) {
        org.robolectric.shadows.ShadowToast.reset();
        find(a, android.widget.Button.class, label).performClick();
        idle();
    }

    static String toast() { return org.robolectric.shadows.ShadowToast.getTextOfLatestToast(); }

    static boolean toastIs(String text) { return until(() -> text.equals(toast()), 8000); }

    static android.app.AlertDialog dialog() {
        return (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** Types into the dialog's text field and presses its positive button. */
    static void answer(String text) {
        org.robolectric.shadows.ShadowToast.reset();
        android.app.AlertDialog d = dialog();
        find(d.getWindow().getDecorView(), android.widget.EditText.class, "").setText(text);
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Clicks the item of the latest dialog's list that reads the text. */
    static void choose(String item) {
        android.widget.ListView lv = find(dialog().getWindow().getDecorView(), android.widget.ListView.class);
        int pos = 0;
        while (!item.equals(lv.getAdapter().getItem(pos).toString())) pos++;
        lv.performItemClick(null, pos, pos);
        idle();
    }

    /** Names of the rows the list shows. */
    static java.util.List<String> rows(Activity a) {
        android.widget.ListView l = list(a);
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            out.add(((Channel) l.getAdapter().getItem(i)).name);
        return out;
    }

    static android.widget.ListView list(Activity a) {
        ViewGroup col = (ViewGroup) status(a).getParent();
        return (android.widget.ListView) col.getChildAt(col.indexOfChild(status(a)) + 1);
    }

    /** Taps the row at the position, as a finger on the list does. */
    static void tapRow(Activity a, int pos) {
        android.widget.ListView l = list(a);
        l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); }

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

    /** First view of the type in the tree. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T v = find(g.getChildAt(i), type);
                if (v != null) return v;
            }
        }
        return null;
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
