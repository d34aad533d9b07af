/*
 * Builds toasts whose view is a padded white-text label, with the background colour chosen by the
 * type. The toast is returned unshown, so callers must call show on it.
 */
package util;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts whose colour tells their type: green for success, red for an error.
 */
public class ToastUtils {

    public static final int ERROR = 0;
    public static final int SUCCESS = 1;

    public static Toast make(Context context, String message, int duration, int type){
        TextView view = new TextView(context);
        view.setText(message);
        view.setTextColor(Color.WHITE);
        view.setPadding(32, 16, 32, 16);
        // Only SUCCESS gets the first colour; ERROR and any other number get the second.
        view.setBackgroundColor(type == SUCCESS ? 0xFF2E7D32 : 0xFFC62828);
        Toast toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(view);
        return toast;
    }
}
