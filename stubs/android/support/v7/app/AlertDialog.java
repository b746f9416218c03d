/*
 * Small stand-in for the Android Support Library's AlertDialog: its Builder hands on to
 * android.app.AlertDialog.Builder. The title is kept in the public parameters (a.f), beside the
 * context (a.a), and set when the dialog is made.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {
    /** The parameters callers write directly. */
    public static class Params {
        public final Context a;
        public CharSequence f;

        Params(Context context) {
            a = context;
        }
    }

    public static class Builder {
        public final Params a;
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            a = new Params(context);
            builder = new android.app.AlertDialog.Builder(context);
        }

        /** Title. */
        public Builder a(CharSequence title) {
            a.f = title;
            return this;
        }

        /** Message. */
        public Builder b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Positive button with the platform's OK word. */
        public Builder a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Negative button with the platform's Cancel word. */
        public Builder b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public Builder a(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public Builder b(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        public Builder a(View view) {
            builder.setView(view);
            return this;
        }

        public Builder a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Makes the dialog. */
        public android.app.AlertDialog a() {
            builder.setTitle(a.f);
            return builder.create();
        }
    }
}
