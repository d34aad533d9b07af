/*
 * Parses the account JSON into an object that keeps only its security settings: the OTP choice and
 * the login-notification and order-verification flags. fromJson is the only way to fill it from
 * outside the package, since Security's constructor is package-private.
 */
package data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in account, as the server's account_details gives it.
 */
public class Account {

    private Security security;

    public static Account fromJson(JSONObject json) throws JSONException {
        Account account = new Account();
        JSONObject security = json.getJSONObject("security");
        // An otp that is absent or JSON null becomes a Java null rather than the text "null". A
        // missing security object or flag throws JSONException.
        account.security = new Security(security.isNull("otp") ? null : security.getString("otp"),
                security.getBoolean("login_notify"), security.getBoolean("order_verify"));
        return account;
    }

    public Security getSecurity(){
        return security;
    }

    public static class Security {
        private final String otp;
        private final boolean loginNotify;
        private final boolean orderVerify;

        Security(String otp, boolean loginNotify, boolean orderVerify){
            this.otp = otp;
            this.loginNotify = loginNotify;
            this.orderVerify = orderVerify;
        }

        public String getOtp(){
            return otp;
        }

        public boolean getLoginNotify(){
            return loginNotify;
        }

        public boolean getOrderVerify(){
            return orderVerify;
        }
    }
}
