/*
 * Stand-in for the support library's alert dialog under the short names this app calls: c.a is its
 * builder, handing on to the platform AlertDialog.Builder.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    /** The dialog's parameters: a is the context, f the title. */
    public static class Params {
        public final Context a;
        public CharSequence f;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positive, negative;
        DialogInterface.OnCancelListener cancel;

        Params(Context context) {
            a = context;
        }
    }

    public static class a {
        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Sets the positive button's listener. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positive = listener;
            return this;
        }

        /** Sets the negative button's listener. */
        public a b(DialogInterface.OnClickListener listener) {
            a.negative = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancel = listener;
            return this;
        }

        public a a(View view) {
            a.view = view;
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog a() {
            AlertDialog.Builder builder = new AlertDialog.Builder(a.a)
                    .setTitle(a.f)
                    .setMessage(a.message)
                    .setView(a.view)
                    .setOnCancelListener(a.cancel);
            if (a.positive != null) {
                builder.setPositiveButton(android.R.string.ok, a.positive);
            }
            if (a.negative != null) {
                builder.setNegativeButton(android.R.string.cancel, a.negative);
            }
            return builder.create();
        }
    }
}
