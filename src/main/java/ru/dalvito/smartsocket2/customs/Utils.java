/*
 * Builds and shows a two-button alert dialog with no title bar, using the texts and click
 * listeners the caller passes.
 */
package ru.dalvito.smartsocket2.customs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

public final class Utils {
    public static final void ShowAlert(Context c, DialogInterface.OnClickListener yes,
                                       DialogInterface.OnClickListener no,
                                       String yes_text, String no_text, String text) {
        AlertDialog.Builder aDialog = new AlertDialog.Builder(c);

        aDialog.setPositiveButton(yes_text, yes);

        aDialog.setNegativeButton(no_text, no);

        aDialog.setMessage(text);

        AlertDialog alert = aDialog.create();

        // Must come before show, because Android accepts window features only before the window's
        // content is set.
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);

        alert.show();
    }
}
