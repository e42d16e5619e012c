/* Stand-in for the support library's alert dialog, named "c" as the app calls it (not obtainable
   here): a framework AlertDialog, built by c.a, whose field a holds the parameters
   (a the context, f the title, l the negative button's text, n its listener). */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
    c(Context context) {
        super(context);
    }

    public static class Params {
        public Context a;
        public CharSequence f;
        public CharSequence l;
        public DialogInterface.OnClickListener n;
        private CharSequence message;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnCancelListener cancelListener;
        private View view;
    }

    public static class a {
        public final Params a = new Params();

        public a(Context context) {
            a.a = context;
        }

        // The message.
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        // The positive (OK) button's listener.
        public a a(DialogInterface.OnClickListener listener) {
            a.positiveText = a.a.getText(android.R.string.ok);
            a.positiveListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        // The content view.
        public a a(View view) {
            a.view = view;
            return this;
        }

        // Creates the dialog.
        public c a() {
            c dialog = new c(a.a);
            dialog.setTitle(a.f);
            dialog.setMessage(a.message);
            dialog.setView(a.view);
            if (a.positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, a.positiveText, a.positiveListener);
            }
            if (a.l != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.l, a.n);
            }
            dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }
    }
}
