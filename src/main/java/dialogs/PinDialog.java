/*
 * Shows a dialog with one numeric password field and reports the outcome to a listener. OK passes
 * the typed text, while Cancel or dismissing with back calls onCancel. open builds and shows a new
 * dialog each time and remembers it, so close dismisses the last one opened. The listener has to
 * be set before any button is pressed.
 */
package dialogs;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.mitratopserver.w38s.R;

/**
 * Asks for the PIN in a numeric password field. OK hands the PIN to the listener; Cancel and back
 * call onCancel.
 */
public class PinDialog {

    private final Context context;
    private PinDialogListener listener;
    private AlertDialog dialog;
    private String title;

    public PinDialog(Context context){
        this.context = context;
        // The title defaults to the PIN string and is also used as the field's hint.
        this.title = context.getString(R.string.pin);
    }

    PinDialog setTitle(String title){
        this.title = title;
        return this;
    }

    public PinDialog setListener(PinDialogListener listener){
        this.listener = listener;
        return this;
    }

    public void open(){
        EditText pinInput = new EditText(context);
        // Combining these flags brings up a number keypad and masks the digits as they are typed.
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinInput.setHint(title);
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(pinInput)
                .setPositiveButton(android.R.string.ok, (d, which) -> listener.onPinEntered(this, pinInput.getText().toString()))
                .setNegativeButton(R.string.cancel, (d, which) -> listener.onCancel(this))
                .setOnCancelListener((d) -> listener.onCancel(this))
                .create();
        dialog.show();
    }

    public void close(){
        dialog.dismiss();
    }

    public interface PinDialogListener {
        void onCancel(PinDialog dialog);
        void onPinEntered(PinDialog dialog, String pin);
    }
}
