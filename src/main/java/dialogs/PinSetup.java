/*
 * Chains two PIN dialogs and a request. The first dialog's PIN is held in a lambda until the
 * second dialog returns the new one, and only then are both posted to update-pin. The server's
 * JSON reply picks a success or error toast carrying its message. Cancelling either dialog just
 * closes it, and nothing is sent.
 */
package dialogs;

import android.app.Activity;
import android.widget.Toast;

import com.mitratopserver.w38s.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.function.Consumer;

import data.Session;
import util.ApiClient;
import util.ToastUtils;

/**
 * Changes the PIN: asks for the current PIN, then the new one, and sends both to the server.
 */
public class PinSetup {

    private final Activity activity;

    public PinSetup(Activity activity){
        this.activity = activity;
    }

    public void open(){
        // The inner dialog opens only after the outer one's OK, so the dialogs appear one at a
        // time. For example, entering 123456 and then 4321 posts pin=123456 and new_pin=4321.
        askPin(R.string.current_pin, (pin) -> askPin(R.string.new_pin, (newPin) -> updatePin(pin, newPin)));
    }

    private void askPin(int title, Consumer<String> next){
        new PinDialog(activity).setTitle(activity.getString(title)).setListener(new PinDialog.PinDialogListener() {
            @Override
            public void onCancel(PinDialog dialog) {
                dialog.close();
            }
            @Override
            public void onPinEntered(PinDialog dialog, String pin) {
                // The dialog is closed before next runs, so the following dialog never opens above
                // this one.
                dialog.close();
                next.accept(pin);
            }
        }).open();
    }

    private void updatePin(String pin, String newPin){
        Session session = Session.getInstance(activity);
        Map<String, String> params = session.getRequestParams();
        params.put("pin", pin);
        params.put("new_pin", newPin);
        new ApiClient(activity).post(session.getApiUrl("update-pin"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject response = new JSONObject(result);
                    ToastUtils.make(activity, response.getString("message"), Toast.LENGTH_SHORT,
                            response.getBoolean("success") ? ToastUtils.SUCCESS : ToastUtils.ERROR).show();
                } catch (JSONException e) {
                    ToastUtils.make(activity, e.getMessage(), Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
                }
            }
            @Override
            public void onError(String message) {
                ToastUtils.make(activity, message, Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
            }
        });
    }
}
