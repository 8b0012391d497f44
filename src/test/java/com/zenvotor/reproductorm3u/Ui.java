package com.zenvotor.reproductorm3u;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: starts the app as the launcher does and drives its views. */
final class Ui {
    private Ui() {}

    static ActivityController<MainActivity> controller;

    /** The launcher's intent, resolved from the manifest, started as MainActivity. */
    static MainActivity launch() {
        Context c = RuntimeEnvironment.getApplication();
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
        Field f = Store.class.getDeclaredField("favs");
        f.setAccessible(true);
        f.set(null, null);
    }

    static void write(File f, String text) throws IOException {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Clicks the button whose text starts with the label. */
    static void click(Activity a, String label) {
        ShadowToast.reset();
        find(a, Button.class, label).performClick();
        idle();
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    static boolean toastIs(String text) { return until(() -> text.equals(toast()), 8000); }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the dialog's text field and presses its positive button. */
    static void answer(String text) {
        ShadowToast.reset();
        AlertDialog d = dialog();
        find(d.getWindow().getDecorView(), EditText.class, "").setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Clicks the item of the latest dialog's list that reads the text. */
    static void choose(String item) {
        ListView lv = find(dialog().getWindow().getDecorView(), ListView.class);
        int pos = 0;
        while (!item.equals(lv.getAdapter().getItem(pos).toString())) pos++;
        lv.performItemClick(null, pos, pos);
        idle();
    }

    /** Names of the rows the list shows. */
    static List<String> rows(Activity a) {
        ListView l = list(a);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            out.add(((Channel) l.getAdapter().getItem(i)).name);
        return out;
    }

    static ListView list(Activity a) {
        ViewGroup col = (ViewGroup) status(a).getParent();
        return (ListView) col.getChildAt(col.indexOfChild(status(a)) + 1);
    }

    /** Taps the row at the position, as a finger on the list does. */
    static void tapRow(Activity a, int pos) {
        ListView l = list(a);
        l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); }

    /** Runs the main looper in small steps until the condition holds or the time is up. */
    static boolean until(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            if (cond.getAsBoolean()) return true;
            try { Thread.sleep(5); } catch (InterruptedException e) { return false; }
        }
        return cond.getAsBoolean();
    }

    /** The status line: the view right after the search box. */
    static TextView status(Activity a) {
        View search = find(a, EditText.class, "");
        ViewGroup col = (ViewGroup) search.getParent();
        return (TextView) col.getChildAt(col.indexOfChild(search) + 1);
    }

    /** First view of the type in the tree. */
    static <T extends View> T find(View root, Class<T> type) { return find(root, type, null); }

    /** First view of the type whose text starts with the prefix, searched in the activity. */
    static <T extends TextView> T find(Activity a, Class<T> type, String prefix) {
        T v = find(a.getWindow().getDecorView(), type, prefix);
        if (v == null) throw new AssertionError("no view with text " + prefix);
        return v;
    }

    /** First view of the type in the tree whose text starts with the prefix (any, when null). */
    static <T extends View> T find(View root, Class<T> type, String prefix) {
        if (type.isInstance(root)
                && (prefix == null || ((TextView) root).getText().toString().startsWith(prefix)))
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
