package com.zenvotor.reproductorm3u;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

// Ayudas para TECLADOS VIRTUALES.
final class Kb {
    private Kb() {}

    // Teclado sin la vista de edición a pantalla completa, con la acción
    // indicada en la tecla Intro.
    static void prepare(EditText et, int imeAction) {
        // The flag is OR'ed with the given IME_ACTION_* value and replaces any earlier imeOptions.
        et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | imeAction);
    }

    // El diálogo se desplaza (pan) para dejar visible el campo enfocado cuando
    // aparece el teclado; con conTeclado además pide abrir el teclado.
    static void pan(AlertDialog d, boolean conTeclado) {
        Window w = d.getWindow();
        // Without a window nothing changes.
        if (w == null) return;
        int m = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        // Pan mode is always set; conTeclado only adds the request to show the keyboard.
        if (conTeclado) m |= WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
        w.setSoftInputMode(m);
    }

    static void hide(Context c, View v) {
        InputMethodManager imm =
                (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        // This uses v's window token, and nothing happens when there is no input method service.
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
