/*
 * Builds a wait dialog through its nested builder: a row holding a spinner and a message, wrapped
 * in an AlertDialog with no buttons. The builder collects the context, message and cancelability.
 * build creates the dialog without showing it, so callers call show and later dismiss on the same
 * instance.
 */
package widgets;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * A dialog with a spinner and a message, shown while the app waits for the server.
 */
public class ProgressDialog {

    private final AlertDialog dialog;

    private ProgressDialog(ProgressDialogBuilder builder){
        LinearLayout layout = new LinearLayout(builder.context);
        // LinearLayout is horizontal by default, so the spinner sits to the left of the message,
        // both centred vertically.
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        layout.addView(new ProgressBar(builder.context));
        TextView message = new TextView(builder.context);
        message.setText(builder.message);
        message.setPadding(48, 0, 0, 0);
        layout.addView(message);
        dialog = new AlertDialog.Builder(builder.context)
                .setView(layout)
                .setCancelable(builder.cancelable)
                .create();
    }

    public void show(){
        dialog.show();
    }

    public void dismiss(){
        dialog.dismiss();
    }

    public static class ProgressDialogBuilder {
        private final Context context;
        private String message;
        /**
         * Cancelable by default, so back can close the dialog unless setCancelable(false) is
         * called.
         */
        private boolean cancelable = true;

        public ProgressDialogBuilder(Context context){
            this.context = context;
        }

        public ProgressDialogBuilder setMessage(String message){
            this.message = message;
            return this;
        }

        public ProgressDialogBuilder setCancelable(boolean cancelable){
            this.cancelable = cancelable;
            return this;
        }

        public ProgressDialog build(){
            return new ProgressDialog(this);
        }
    }
}
