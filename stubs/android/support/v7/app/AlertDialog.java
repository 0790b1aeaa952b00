// Stand-in for the support library's AlertDialog (not served by any registry here): the builder
// hands on to the framework's AlertDialog.Builder; the button constants are DialogInterface's.
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public abstract class AlertDialog implements DialogInterface {

    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        public Builder setTitle(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setView(View view) {
            builder.setView(view);
            return this;
        }

        public Builder setPositiveButton(int textId, OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        public Builder setNegativeButton(int textId, OnClickListener listener) {
            builder.setNegativeButton(textId, listener);
            return this;
        }

        public Builder setOnCancelListener(OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /**
         * This returns the framework's AlertDialog typed as Dialog, whereas the support library's
         * create returns its own AlertDialog.
         */
        public Dialog create() {
            return builder.create();
        }
    }
}
