/*
 * Lets the user change the account password. On Save, the current and new passwords typed into the
 * two fields are posted to the server's update-password endpoint, and the JSON reply decides what
 * happens. A success shows the server's message as a success toast and closes the screen. A
 * refusal, a malformed reply or a network error shows an error toast and keeps the screen open for
 * another try.
 */
package com.w38s.settings;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mitratopserver.w38s.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import data.Session;
import util.ApiClient;
import util.ToastUtils;

/**
 * Changes the account's password: the current one and the new one go to the server.
 */
public class PasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        EditText password = findViewById(R.id.password);
        EditText newPassword = findViewById(R.id.new_password);
        findViewById(R.id.save).setOnClickListener((view) -> {
            Session session = Session.getInstance(this);
            // A fresh map is built on each click, so values from an earlier attempt never carry
            // over into the next request.
            Map<String, String> params = session.getRequestParams();
            params.put("password", password.getText().toString());
            params.put("new_password", newPassword.getText().toString());
            new ApiClient(this).post(session.getApiUrl("update-password"), params, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject response = new JSONObject(result);
                        // Both branches read message. A reply without it throws in either branch,
                        // even after success is true, and so ends in the catch, which shows the
                        // exception's text instead.
                        if(response.getBoolean("success")){
                            ToastUtils.make(PasswordActivity.this, response.getString("message"),
                                    Toast.LENGTH_SHORT, ToastUtils.SUCCESS).show();
                            finish();
                        }else{
                            onError(response.getString("message"));
                        }
                    } catch (JSONException e) {
                        onError(e.getMessage());
                    }
                }
                @Override
                public void onError(String message) {
                    ToastUtils.make(PasswordActivity.this, message, Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
                }
            });
        });
    }
}
