/*
 * Launches the app through the manifest's launcher intent and checks that MainActivity opens with
 * the status line for an empty list.
 */
package com.zenvotor.reproductorm3u;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launcherOpensTheMainScreenWithTheEmptyListStatus() {
        Activity a = Ui.launch();
        assertEquals(MainActivity.class, a.getClass());
        assertEquals("Abre un archivo M3U o carga una dirección para empezar.",
                Ui.status(a).getText().toString());
    }
}
