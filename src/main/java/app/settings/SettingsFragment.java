/*
 * Builds a settings screen at runtime from a JSON list of sections. The list mixes four built-in
 * sections (display, PIN and fingerprint, receipt printing, account security) with server-defined
 * categories of list, drop-down, multi-select, switch, checkbox, edit-text and link rows. When the
 * fragment lacks either the section list or the account, it first fetches both in one API request,
 * then calls buildScreen; buildScreen can run again later to replace the whole screen. Change
 * listeners on server-backed rows return false, update the widget themselves, optionally ask for a
 * PIN, and post the value through saveSettingToServer or updateSecuritySettings, which re-enable
 * the row or dismiss a progress dialog when the reply arrives. Theme, fingerprint, print and logo
 * values go straight into the session preferences.
 */
package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.util.Base64;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.DropDownPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.mitratopserver.w38s.R;
import com.w38s.HomeActivity;
import com.w38s.settings.PasswordActivity;
import com.w38s.utils.ImagePreference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import widgets.ProgressDialog;

import dialogs.PinDialog;
import dialogs.PinSetup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import data.Session;
import data.Account;

import text.TextJoiner;

import util.ApiClient;
import util.ToastUtils;

/**
 * The activity passed in must be an AppCompatActivity, because onThemeChanged casts it to reach
 * its delegate; it is also the context every preference row here is created with.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Shared summary updater for the print header and footer rows. It returns true, so the
     * framework still stores whatever text the user typed.
     */
    Preference.OnPreferenceChangeListener changeListener = (preference, newValue) -> SettingsFragment.applyPreferenceSummary(preference, newValue);
    /**
     * Registered in onCreatePreferences; a click on the logo row launches it, and the picked image
     * arrives in onLogoPicked.
     */
    ActivityResultLauncher<String> imagePickerLauncher;
    /**
     * Reassigned each time a print section is built, so onLogoPicked updates the logo row of the
     * most recent build.
     */
    ImagePreference logoPreference;
    Activity activity;
    /**
     * Supplies request parameters, API URLs and the preferences store that the handlers below
     * read, write and clear.
     */
    Session session;
    ApiClient apiClient;

    /**
     * Null until known. While it is null, addSecuritySection adds nothing and onCreatePreferences
     * fetches it from the API.
     */
    Account account;
    /**
     * Mixed array: a string entry names a built-in section, an object entry describes a custom
     * category. It is replaced by loadAccountDetails and by any settings reply that carries
     * results.
     */
    JSONArray sections;

    /**
     * Takes the section list as JSON text. If the text is null or does not parse, sections stays
     * null and onCreatePreferences falls back to fetching account and sections from the API.
     */
    public SettingsFragment(Activity activity, Account account, String settingsSections){
        this.activity = activity;
        this.session = Session.getInstance(activity);
        this.apiClient = new ApiClient(activity);
        this.account = account;
        if(settingsSections != null){
            try {
                this.sections = new JSONArray(settingsSections);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Registration happens here, during creation, because activity-result launchers must be
        // registered before the fragment is started.
        imagePickerLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), this::onLogoPicked);
        // The XML layout is loaded first, but buildScreen removes everything in it, so its rows
        // are only seen while the account request is still running.
        setPreferencesFromResource(R.xml.preferences, rootKey);
        // Both values are needed to build at once. If either is missing, a single API call fetches
        // the account and the settings together and builds the screen when it answers.
        if(sections != null && account != null){
            try {
                buildScreen();
            } catch (JSONException e) {
                // A malformed section or item aborts the whole screen: the parser message is shown
                // as an error toast and the activity is backed out of.
                ToastUtils.make(activity, e.getMessage(),
                        Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
                activity.onBackPressed();
            }
        }else{
            // The screen is built later, from the API callback, not here.
            loadAccountDetails();
        }
    }

    /**
     * Rebuilds the entire screen from sections and can be called again after a refresh. Example:
     * sections ["pin", {custom}, "_print"] builds PIN, then the custom category, then appends
     * display and security because they were not named, while print is left out because "_print"
     * was named. An underscore-prefixed name therefore hides a built-in section, since it matches
     * no case in the switch.
     */
    public void buildScreen() throws JSONException {
        if(sections == null){
            // With no list at all, the four built-in sections are used in this fixed order.
            sections = new JSONArray()
                    .put("display")
                    .put("pin")
                    .put("print")
                    .put("security");
        }
        PreferenceScreen screen = getPreferenceScreen();
        // Clears the XML rows and any earlier build, so repeated calls do not stack categories on
        // top of each other.
        screen.removeAll();
        ArrayList<String> _sectionNames = new ArrayList<>();
        for (int n = 0; n < sections.length(); n++){
            // Every string is recorded, even names that match no case, so underscore-prefixed
            // names still block the matching default section at the end.
            if(sections.get(n) instanceof String){
                _sectionNames.add(sections.getString(n));
                switch (sections.getString(n)){
                    case "display":
                        addDisplaySection(screen);
                        break;
                    case "pin":
                        addPinSection(screen);
                        break;
                    case "print":
                        addPrintSection(screen);
                         break;
                    case "security":
                        addSecuritySection(screen);
                        break;
                }
            }
            else if(sections.get(n) instanceof JSONObject){
                // A custom category needs title, enable and items. A missing field throws
                // JSONException, which aborts the build.
                JSONObject _section = sections.getJSONObject(n);
                PreferenceCategory category = new PreferenceCategory(activity);
                category.setTitle(_section.getString("title"));
                // A disabled category shows all the rows added to it as disabled, whatever each
                // item's own enable flag says.
                category.setEnabled(_section.getBoolean("enable"));
                category.setIconSpaceReserved(false);
                screen.addPreference(category);

                // Each item object is dispatched on its type field and handed to the matching
                // builder with the category as parent.
                JSONArray items = _section.getJSONArray("items");
                for (int m = 0; m < items.length(); m++){
                    JSONObject item = items.getJSONObject(m);
                    // Item types not listed here are skipped silently, as are array entries that
                    // are neither strings nor objects.
                    switch (item.getString("type")){
                        case "list":
                            addListPreference(category, item);
                            break;
                        case "dropDown":
                            addDropDownPreference(category, item);
                            break;
                        case "multiSelectList":
                            addMultiSelectPreference(category, item);
                            break;
                        case "switch":
                            addSwitchPreference(category, item);
                            break;
                        case "checkbox":
                            addCheckBoxPreference(category, item);
                            break;
                        case "url":
                            addUrlPreference(category, item);
                            break;
                        case "editText":
                            addEditTextPreference(category, item);
                            break;
                    }
                }
            }
        }
        /*
         * Add default section when not exists
         */
        if(!_sectionNames.contains("display") && !_sectionNames.contains("_display")){
            // Built-in sections missing from the list are appended after everything else, in the
            // fixed order display, PIN, print, security.
            addDisplaySection(screen);
        }
        if(!_sectionNames.contains("pin") && !_sectionNames.contains("_pin")){
            addPinSection(screen);
        }
        if(!_sectionNames.contains("print") && !_sectionNames.contains("_print")){
            addPrintSection(screen);
        }
        if(!_sectionNames.contains("security") && !_sectionNames.contains("_security")){
            addSecuritySection(screen);
        }
    }

    /**
     * The theme choice is stored as an int id in app_theme_id, and the id doubles as an index into
     * the session's theme names. Example: with three names and a stored id of 5, both the summary
     * and the selection fall back to index 0.
     */
    private void addDisplaySection(PreferenceScreen screen){
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.display);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        String[] themes = session.getThemeNames();
        // The ids that onThemeChanged writes are 0, 1 and 2, so with fewer than three theme names
        // the fallback to index 0 applies.
        int themeId = session.getPreferences().getInt("app_theme_id", 0);

        ListPreference themePreferences = new ListPreference(activity);
        themePreferences.setKey("app_theme_name");
        themePreferences.setTitle(R.string.theme);
        themePreferences.setDialogTitle(R.string.theme);
        themePreferences.setIconSpaceReserved(false);
        themePreferences.setSummary(themeId < themes.length ? themes[themeId] : themes[0]);
        themePreferences.setEntries(themes);
        // Entries and values are the same names, so the value handed to the change listener is the
        // display label that onThemeChanged compares against.
        themePreferences.setEntryValues(themes);
        themePreferences.setValueIndex(themeId < themes.length ? themeId : 0);
        // Returning false keeps the framework from storing the name under app_theme_name;
        // onThemeChanged stores the id itself and restarts the app.
        themePreferences.setOnPreferenceChangeListener((preference, newValue) -> {
            onThemeChanged(preference, newValue);
            return false;
        });
        category.addPreference(themePreferences);
    }

    /**
     * Builds the password, OTP, login-notify and order-verify controls. Their values come from
     * account, so without one (the account request failed) the section is left out.
     */
    private void  addSecuritySection(PreferenceScreen screen){
        if(account == null){
            return;
        }
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.security);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        Preference passwordPreferences = new Preference(activity);
        passwordPreferences.setTitle(R.string.password);
        passwordPreferences.setSummary(R.string.change_password);
        passwordPreferences.setIconSpaceReserved(false);
        // The click listener returns false, so the click is not reported as consumed.
        passwordPreferences.setOnPreferenceClickListener((preference) -> {
            openPasswordActivity(preference);
            return false;
        });
        category.addPreference(passwordPreferences);

        String smsLabel = getString(R.string.otp_to_sms);
        // For one particular session domain, the word SMS in that label is swapped for another
        // channel name.
        if(session.getDomain().equals("resellerhub.example")){
            smsLabel = smsLabel.replace("SMS", "WhatsApp");
        }
        // labels and values are parallel arrays: the position of a value in values picks its
        // label.
        String[] labels = new String[]{
                getString(R.string.otp_to_email),
                smsLabel,
                getString(R.string.otp_disabled)
        };
        // These strings are what the update-security request sends as the otp parameter.
        String[] values = new String[]{
                "email",
                "sms",
                "none"
        };
        /*
         * OTP settings
         */
        ListPreference otpPreference = new ListPreference(activity);
        // The key is only used to clear a stored copy in onOtpChanged; the shown value comes from
        // the account each time the section is built.
        otpPreference.setKey("pref_otp");
        otpPreference.setTitle(R.string.otp_label);
        otpPreference.setDialogTitle(R.string.otp_label);
        // A null or empty OTP setting from the account is shown as "none", the disabled option.
        otpPreference.setValue((account.getSecurity().getOtp() == null || account.getSecurity().getOtp().isEmpty()) ? "none" : account.getSecurity().getOtp());
        // Example: a value of "email" is found at index 0 of values and shows labels[0].
        otpPreference.setSummary(labels[Arrays.asList(values).indexOf(otpPreference.getValue())]);
        otpPreference.setIconSpaceReserved(false);
        otpPreference.setEntries(labels);
        otpPreference.setEntryValues(values);
        category.addPreference(otpPreference);
        /*
         * Login Notification
         */
        SwitchPreference loginNotifyPreference = new SwitchPreference(activity);
        // Login notification and order verification both start from the account's security
        // settings when the section is built.
        loginNotifyPreference.setKey("pref_login_notify");
        loginNotifyPreference.setTitle(R.string.login_notify);
        loginNotifyPreference.setIconSpaceReserved(false);
        loginNotifyPreference.setSummary(R.string.login_notify_label);
        loginNotifyPreference.setDefaultValue(account.getSecurity().getLoginNotify());
        loginNotifyPreference.setChecked(loginNotifyPreference.isChecked());
        category.addPreference(loginNotifyPreference);
        /*
         * Password Verify
         */
        SwitchPreference pswdVerifPreference = new SwitchPreference(activity);
        pswdVerifPreference.setKey("pref_order_verify");
        pswdVerifPreference.setTitle(R.string.order_verify_title);
        pswdVerifPreference.setIconSpaceReserved(false);
        pswdVerifPreference.setSummary(R.string.order_verify_label);
        pswdVerifPreference.setDefaultValue(account.getSecurity().getOrderVerify());
        pswdVerifPreference.setChecked(pswdVerifPreference.isChecked());
        category.addPreference(pswdVerifPreference);

        /*
         * Bind on change event
         */
        otpPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            // All three listeners return false, so the framework does not store the choice. Each
            // handler updates its own widget and sends all three settings together, reading the
            // other two from their widgets.
            onOtpChanged(otpPreference, labels, values, loginNotifyPreference, pswdVerifPreference, preference, newValue);
            return false;
        });
        loginNotifyPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            onLoginNotifyChanged(loginNotifyPreference, otpPreference, pswdVerifPreference, preference, newValue);
            return false;
        });
        pswdVerifPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            onOrderVerifyChanged(pswdVerifPreference, otpPreference, loginNotifyPreference, preference, newValue);
            return false;
        });
    }
    /**
     * The false result is ignored; the click lambda returns its own false.
     */
    private boolean openPasswordActivity(Preference preference){
        activity.startActivity(new Intent(activity, PasswordActivity.class));
        return false;
    }
    /**
     * Shows the new choice with its label, removes any stored copy under pref_otp, then sends the
     * full security set. Example: choosing "sms" finds index 1 in values and shows labels[1].
     */
    private boolean onOtpChanged(ListPreference otpPreference, String[] labels, String[] values, SwitchPreference loginNotifyPreference, SwitchPreference pswdVerifPreference,  Preference preference, Object newValue){
        otpPreference.setValue(newValue.toString());
        otpPreference.setSummary(labels[Arrays.asList(values).indexOf(newValue.toString())]);
        // Removes the key from the session preferences right after the widget is updated, so no
        // value stays stored there under it.
        session.getPreferences().edit().remove(otpPreference.getKey()).apply();
        /*
         * Save change
         */
        updateSecuritySettings(otpPreference, otpPreference.getValue(),
                loginNotifyPreference.isChecked(), pswdVerifPreference.isChecked());
        return false;
    }
    /**
     * Same flow for the order-verify switch: show the new state, drop the stored key, then send
     * OTP and login-notify from their widgets together with this switch's new state.
     */
    private boolean onOrderVerifyChanged(SwitchPreference preference, ListPreference otpPreference, SwitchPreference loginNotifyPreference, Preference pref, Object newValue){
        // The new value is a Boolean here because this is a two-state preference.
        preference.setChecked((Boolean) newValue);
        session.getPreferences().edit().remove(preference.getKey()).apply();
        /*
         * Save change
         */
        updateSecuritySettings(preference, otpPreference.getValue(),
                loginNotifyPreference.isChecked(), preference.isChecked());
        return false;
    }
    /**
     * Same flow for the login-notify switch; its new state goes in the loginNotify argument.
     */
    private boolean onLoginNotifyChanged(SwitchPreference preference, ListPreference otpPreference, SwitchPreference pswdVerifPreference, Preference pref, Object newValue){
        preference.setChecked((Boolean) newValue);
        session.getPreferences().edit().remove(preference.getKey()).apply();
        /*
         * Save change
         */
        updateSecuritySettings(preference, otpPreference.getValue(),
                preference.isChecked(), pswdVerifPreference.isChecked());
        return false;
    }
    /**
     * Sends OTP, login-notify and password-verify in one update-security request. Only the row
     * that changed is disabled, which blocks a second change to it until the reply arrives; it is
     * re-enabled on both success and error.
     */
    private void updateSecuritySettings(Preference preference, String otp, boolean loginNotify, boolean passwordVerif){
        preference.setEnabled(false);
        // The session's base request parameters are extended with the three security fields.
        Map<String, String> params = session.getRequestParams();
        params.put("otp", otp);
        // The two flags use different encodings: login_notify is "1" or "0", password_verify is
        // "yes" or "no".
        params.put("login_notify", loginNotify? "1" : "0");
        params.put("password_verify", passwordVerif? "yes" : "no");
        apiClient.post(session.getApiUrl("update-security"),
                params, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String result) {
                        preference.setEnabled(true);
                        try {
                            JSONObject response = new JSONObject(result);
                            // Only failures are reported; a successful reply shows nothing.
                            if(!response.getBoolean("success")){
                                ToastUtils.make(getContext(), response.getString("message"),
                                        Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
                            }
                        } catch (JSONException e) {
                            // A reply that is not JSON, or lacks success, is shown as a parser
                            // message.
                            ToastUtils.make(getContext(), e.getMessage(),
                                    Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
                        }
                    }
                    @Override
                    public void onError(String message) {
                        // Network or API errors also re-enable the row before showing the message.
                        preference.setEnabled(true);
                        ToastUtils.make(getContext(), message,
                                Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
                    }
                });
    }

    /**
     * Print values live in the session preferences under their own keys and are not sent to the
     * server. The logo row opens an image picker instead of holding a value.
     */
    private void addPrintSection(PreferenceScreen screen){
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.print_receipt);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);
        /*
         * Paper size
         */
        ListPreference sizePreference = new ListPreference(activity);
        sizePreference.setKey("print_size");
        sizePreference.setTitle(R.string.paper_size);
        // 58mm is the default. Any other stored string selects the second entry of the paper size
        // list, so the list must hold at least two sizes. Example: a stored "58mm" gives
        // setValueIndex(0), anything else gives setValueIndex(1).
        String validValue = session.getPreferences().getString("print_size", "58mm");
        sizePreference.setSummary(validValue);
        sizePreference.setEntries(session.getPaperSizes());
        sizePreference.setEntryValues(session.getPaperSizes());
        sizePreference.setDialogTitle(R.string.paper_size);
        sizePreference.setValueIndex(validValue.equals("58mm")? 0 : 1);
        sizePreference.setIconSpaceReserved(false);
        category.addPreference(sizePreference);
        /*
         * Print header
         */
        EditTextPreference headerPreference = new EditTextPreference(activity);
        headerPreference.setKey("print_header");
        headerPreference.setTitle(R.string.header);
        headerPreference.setDialogTitle(R.string.header);
        // The summary is set from the stored text here and again by initPreferenceValue below.
        headerPreference.setSummary(session.getPreferences().getString("print_header", ""));
        headerPreference.setIconSpaceReserved(false);
        // Attaches changeListener and runs it once with the stored text, so the summary shows the
        // current header before any edit.
        initPreferenceValue(headerPreference);
        category.addPreference(headerPreference);
        /*
         * Print footer
         */
        EditTextPreference footerPreference = new EditTextPreference(activity);
        footerPreference.setKey("print_footer");
        footerPreference.setDialogTitle(getString(R.string.footer));
        footerPreference.setTitle(getString(R.string.footer));
        footerPreference.setSummary(session.getPreferences().getString("print_footer", ""));
        footerPreference.setIconSpaceReserved(false);
        // Footer uses the same summary mechanism as the header.
        initPreferenceValue(footerPreference);
        category.addPreference(footerPreference);
        /*
         * Print settings
         */
        SwitchPreferenceCompat settingsPreference = new SwitchPreferenceCompat(activity);
        // No listener is attached, so the framework stores this switch under print_show_form by
        // itself.
        settingsPreference.setKey("print_show_form");
        settingsPreference.setTitle(getString(R.string.show_settings));
        settingsPreference.setSummary(getString(R.string.xyz_struk));
        settingsPreference.setIconSpaceReserved(false);
        category.addPreference(settingsPreference);
        /*
         * Logo
         */
        logoPreference = new ImagePreference(activity);
        logoPreference.setTitle(R.string.logo);
        logoPreference.setIconSpaceReserved(false);
        logoPreference.setOnPreferenceClickListener((preference) -> {
            // Accepts any image MIME type. The picked URI, or null when the picker is cancelled,
            // goes to onLogoPicked.
            imagePickerLauncher.launch("image/*");
            return false;
        });
        category.addPreference(logoPreference);
    }

    private void addPinSection(PreferenceScreen screen){
        buildPinSection(screen);
    }

    /**
     * Adds the change-PIN button and three switches. The two PIN switches and the fingerprint
     * switch refuse the framework's toggle (their listeners return false) and change only after a
     * server reply or a successful biometric check.
     */
    private void buildPinSection(PreferenceScreen screen){
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.pin_and_finger_print);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);
        /*
         * Button change PIN
         */
        Preference preference = new Preference(activity);
        preference.setTitle(R.string.change_pin);
        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener((_preference) -> {
            return openPinSetup(_preference);
        });
        category.addPreference(preference);
        /*
         * Check Intent action
         */
        if(this.activity.getIntent().hasExtra("action")){
            if(this.activity.getIntent().getStringExtra("action").equals("edit-pin")){
                new PinSetup(activity).open();
            }
        }
        /*
         * PIN transaction
         */
        SwitchPreferenceCompat pinTrxPreference = new SwitchPreferenceCompat(activity);
        // The key doubles as the setting key that submitPinToggle sends to the server.
        pinTrxPreference.setKey("pref_use_pin_trx");
        pinTrxPreference.setTitle(R.string.pin_trx);
        pinTrxPreference.setIconSpaceReserved(false);
        pinTrxPreference.setSummary(getString(R.string.pin_trx_summary));
        pinTrxPreference.setOnPreferenceChangeListener((_preference, newValue) -> {
            return onPinTrxToggled(pinTrxPreference, _preference, newValue);
        });
        category.addPreference(pinTrxPreference);
        /*
         * PIN to use as Application Login
         */
        SwitchPreferenceCompat pinAppPreference = new SwitchPreferenceCompat(activity);
        // Same setup as the transaction PIN switch, under its own key.
        pinAppPreference.setKey("pref_use_pin_app");
        pinAppPreference.setTitle(R.string.pin_app);
        pinAppPreference.setIconSpaceReserved(false);
        pinAppPreference.setSummary(getString(R.string.pin_app_summary));
        pinAppPreference.setOnPreferenceChangeListener((_preference, newValue) -> {
            return onPinAppToggled(pinAppPreference, _preference, newValue);
        });
        category.addPreference(pinAppPreference);
        /*
         * FingerPrint feature
         */
        SwitchPreferenceCompat fingerPrintPreference = new SwitchPreferenceCompat(activity);
        fingerPrintPreference.setKey("pref_fingerprint");
        fingerPrintPreference.setTitle(R.string.finger_print);
        fingerPrintPreference.setIconSpaceReserved(false);
        // Starts disabled and is enabled only when strong biometrics can authenticate on this
        // device.
        fingerPrintPreference.setEnabled(false);
        fingerPrintPreference.setSummary(getString(R.string.finger_print_summary));
        category.addPreference(fingerPrintPreference);
        /*
         * Check fingerprint availability
         */
        if (BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {
            fingerPrintPreference.setEnabled(true);
        }else{
            // Without usable biometrics the switch is forced off in both the widget and the stored
            // preference, so an earlier stored true cannot remain.
            fingerPrintPreference.setChecked(false);
            session.getPreferences().edit().putBoolean(fingerPrintPreference.getKey(), false).apply();
        }
        fingerPrintPreference.setOnPreferenceChangeListener((_preference, newValue) -> {
            return onFingerprintToggled(fingerPrintPreference, _preference, newValue);
        });
    }
    /**
     * The switch changes only in the prompt's success callback, never here.
     */
    private boolean onFingerprintToggled(SwitchPreferenceCompat fingerPrintPreference, Preference preference, Object newValue){
        showFingerprintPrompt(fingerPrintPreference);
        return false;
    }
    private boolean openPinSetup(Preference preference){
        new PinSetup(activity).open();
        return false;
    }
    /**
     * Asks for the PIN before the change is sent. Cancelling only closes the dialog, and because
     * the listener returned false the switch stays as it was.
     */
    private boolean onPinAppToggled(SwitchPreferenceCompat preference, Preference pref, Object newValue){
        new PinDialog(activity).setListener(new PinDialog.PinDialogListener() {
            @Override
            public void onCancel(PinDialog dialog) {
                dialog.close();
            }
            @Override
            public void onPinEntered(PinDialog dialog, String pin) {
                dialog.close();
                submitPinToggle(preference, pin);
            }
        }).open();
        return false;
    }
    /**
     * Same flow as onPinAppToggled, for the transaction PIN switch.
     */
    private boolean onPinTrxToggled(SwitchPreferenceCompat preference, Preference pref, Object newValue){
        new PinDialog(activity).setListener(new PinDialog.PinDialogListener() {
            @Override
            public void onCancel(PinDialog dialog) {
                dialog.close();
            }
            @Override
            public void onPinEntered(PinDialog dialog, String pin) {
                dialog.close();
                submitPinToggle(preference, pin);
            }
        }).open();
        return false;
    }
    /**
     * Sends the opposite of the switch's current state under the switch's own key, with the
     * entered PIN. Example: a checked switch sends "0". No item is passed and refresh is false, so
     * only the row is disabled while waiting. The result callback replaces the default reply
     * handling with applyToggleResponse.
     */
    private void submitPinToggle(SwitchPreferenceCompat preference, String pin){
        saveSettingToServer(preference, preference.getKey(),
                null, (preference.isChecked()? "0" : "1"),
                pin, false,
                (result) -> applyToggleResponse(preference, result));
    }

    /**
     * PNG is lossless, so the quality argument has no effect. Base64.DEFAULT wraps its output, so
     * the stored text contains line breaks.
     */
    private String encodeBitmapBase64(Bitmap bm) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        return Base64.encodeToString(outStream.toByteArray(), Base64.DEFAULT);
    }
    /**
     * Reads the stored text from the activity's default shared preferences, using an empty string
     * when nothing is stored yet.
     */
    private void initPreferenceValue(Preference preference){
        preference.setOnPreferenceChangeListener(changeListener);
        changeListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(activity).getString(preference.getKey(), ""));
    }
    /**
     * Shows a strong-biometric prompt with a cancel button; the description has {APP_NAME}
     * replaced by the app name. Errors and failed attempts leave the switch unchanged.
     */
    private void showFingerprintPrompt(SwitchPreferenceCompat preference){
        BiometricPrompt biometricPrompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(activity),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                    }
                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                    }
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        // The stored value is computed before setChecked runs, so both lines use
                        // the same negated old state. Example: an unchecked switch stores true,
                        // then becomes checked.
                        session.getPreferences().edit().putBoolean(preference.getKey(), !preference.isChecked()).apply();
                        preference.setChecked(!preference.isChecked());
                    }
                });
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.finger_print))
                .setDescription(getString(R.string.finger_print_decription).replace("{APP_NAME}", getString(R.string.app_name)))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .setNegativeButtonText(getString(R.string.cancel))
                .build();
        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Required item fields are key, title, enable, summary and defaultValue; pinVerification and
     * refreshOnChange are optional and default to false. The local key gets the custom_set_
     * prefix, while the raw key is what the server receives.
     */
    private void addCheckBoxPreference(PreferenceCategory category, JSONObject item) throws JSONException{
        CheckBoxPreference preference = new CheckBoxPreference(activity);
        String key = item.getString("key");
        preference.setKey("custom_set_"+key);
        preference.setTitle(item.getString("title"));
        preference.setEnabled(item.getBoolean("enable"));
        // An empty summary string leaves the row without a summary.
        if(!item.getString("summary").isEmpty()){
            preference.setSummary(item.getString("summary"));
        }
        applyPreferenceItems(preference, item);
        preference.setIconSpaceReserved(false);
        // Each click removes any stored value under the prefixed key.
        preference.setOnPreferenceClickListener((pref) -> {
            return clearCheckBoxCache(preference, pref);
        });
        // has is checked first, so a missing flag reads as false instead of throwing.
        boolean pinVerification = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");
        preference.setOnPreferenceChangeListener((pref, newValue) -> {
            return onCheckBoxChanged(preference, pinVerification, key,
                    item, refreshOnChange, pref, newValue);
        });
        category.addPreference(preference);
    }
    /**
     * Shows the new state at once, then either asks for a PIN or sends immediately with an empty
     * PIN. Cancelling the PIN dialog puts back the item's defaultValue, which is the value from
     * the last build, not necessarily the value before the click.
     */
    private boolean onCheckBoxChanged(CheckBoxPreference preference, boolean pinVerification, String key,
                                      JSONObject item, boolean refresh, Preference pref, Object newValue){
        preference.setChecked((Boolean) newValue);
        if(pinVerification){
            new PinDialog(activity).setListener(new PinDialog.PinDialogListener() {
                @Override
                public void onCancel(PinDialog dialog) {
                    try {
                        // Restoring uses the item captured at build time, so its entries and
                        // default are reapplied as they were then.
                        applyPreferenceItems(pref, item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dialog.close();
                }
                @Override
                public void onPinEntered(PinDialog dialog, String pin) {
                    dialog.close();
                    saveSettingToServer(preference, key, item,
                            newValue.toString(), pin, refresh, null);
                }
            }).open();
        }else{
            // Without PIN verification the change is posted right away.
            saveSettingToServer(preference, key, item,
                    newValue.toString(), "", refresh, null);
        }
        return false;
    }
    private boolean clearCheckBoxCache(CheckBoxPreference preference, Preference pref){
        session.getPreferences().edit().remove(preference.getKey()).apply();
        return false;
    }


    /**
     * Same shape as the checkbox builder; the item's defaultValue becomes the field's text.
     */
    private void addEditTextPreference(PreferenceCategory category, JSONObject item) throws JSONException{
        EditTextPreference preference = new EditTextPreference(activity);
        String key = item.getString("key");
        preference.setKey("custom_set_"+key);
        preference.setTitle(item.getString("title"));
        preference.setDialogTitle(item.getString("title"));
        preference.setEnabled(item.getBoolean("enable"));
        if(!item.getString("summary").isEmpty()){
            preference.setSummary(item.getString("summary"));
        }
        applyPreferenceItems(preference, item);
        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener((pref) -> {
            return clearEditTextCache(preference, pref);
        });
        boolean pinVerification = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");
        preference.setOnPreferenceChangeListener((pref, newValue) -> {
            return onEditTextChanged(preference, pinVerification, key,
                    item, refreshOnChange, pref, newValue);
        });
        category.addPreference(preference);
    }
    /**
     * The new text is shown in the row before the server answers; a rejected change is undone by
     * saveSettingToServer from the item's default.
     */
    private boolean onEditTextChanged(EditTextPreference preference, boolean pinVerification, String key,
                                      JSONObject item, boolean refresh, Preference pref, Object newValue){
        preference.setText(newValue.toString());
        if(pinVerification){
            new PinDialog(activity).setListener(new PinDialog.PinDialogListener() {
                @Override
                public void onCancel(PinDialog dialog) {
                    try {
                        applyPreferenceItems(pref, item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dialog.close();
                }
                @Override
                public void onPinEntered(PinDialog dialog, String pin) {
                    dialog.close();
                    saveSettingToServer(preference, key, item,
                            newValue.toString(), pin, refresh, null);
                }
            }).open();
        }else{
            saveSettingToServer(preference, key, item,
                    newValue.toString(), "", refresh, null);
        }
        return false;
    }
    private boolean clearEditTextCache(EditTextPreference preference, Preference pref){
        session.getPreferences().edit().remove(preference.getKey()).apply();
        return false;
    }


    /**
     * An item with an empty items array adds nothing. Each entry object needs label and value, and
     * defaultValue selects the starting value.
     */
    private void addDropDownPreference(PreferenceCategory category, JSONObject item) throws JSONException{
        if(item.getJSONArray("items").length() == 0){
            return;
        }
        DropDownPreference preference = new DropDownPreference(activity);
        String key = item.getString("key");
        preference.setKey("custom_set_"+key);
        preference.setTitle(item.getString("title"));
        // The dialog title copies the row title.
        preference.setDialogTitle(preference.getTitle());
        if(!item.getString("summary").isEmpty()){
            preference.setSummary(item.getString("summary"));
        }
        preference.setEnabled(item.getBoolean("enable"));
        applyPreferenceItems(preference, item);
        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener((pref) -> {
            return clearDropDownCache(preference, pref);
        });
        boolean pinVerification = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");
        preference.setOnPreferenceChangeListener((pref, newValue) -> {
            return onDropDownChanged(preference, pinVerification, key,
                    item, refreshOnChange, pref, newValue);
        });
        category.addPreference(preference);
    }
    /**
     * Same PIN-or-send flow as the other custom rows, with the new value sent as the selected
     * entry's value string.
     */
    private boolean onDropDownChanged(DropDownPreference preference, boolean pinVerification, String key,
                                      JSONObject item, boolean refresh, Preference pref, Object newValue){
        preference.setValue(newValue.toString());
        if(pinVerification){
            new PinDialog(activity).setListener(new PinDialog.PinDialogListener() {
                @Override
                public void onCancel(PinDialog dialog) {
                    try {
                        applyPreferenceItems(pref, item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dialog.close();
                }
                @Override
                public void onPinEntered(PinDialog dialog, String pin) {
                    dialog.close();
                    saveSettingToServer(preference, key, item,
                            newValue.toString(), pin, refresh, null);
                }
            }).open();
        }else{
            saveSettingToServer(preference, key, item,
                    newValue.toString(), "", refresh, null);
        }
        return false;
    }
    private boolean clearDropDownCache(DropDownPreference preference, Preference pref){
        session.getPreferences().edit().remove(preference.getKey()).apply();
        return false;
    }


    /**
     * Maps the chosen name to an id (system default 0, light 1, dark 2), saves it together with a
     * disabled_restart flag, applies the night mode, then restarts at HomeActivity. A name
     * matching none of the three saves nothing but still restarts. The hosting activity must be an
     * AppCompatActivity for the delegate cast that follows.
     */
    private boolean onThemeChanged(Preference preference, Object newValue){
        if(newValue.toString().equals(getString(R.string.default_system))) {
            session.getPreferences().edit().putInt("app_theme_id", 0).putBoolean("disabled_restart", true).apply();
            // System default reads the night bit of the current configuration and pins that mode
            // explicitly. Example: a device currently in dark mode gets MODE_NIGHT_YES.
            int currentNightMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if(currentNightMode == Configuration.UI_MODE_NIGHT_YES){
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }else{
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }else if(newValue.toString().equals(getString(R.string.light))){
            session.getPreferences().edit().putInt("app_theme_id", 1).putBoolean("disabled_restart", true).apply();
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }else if(newValue.toString().equals(getString(R.string.dark))){
            session.getPreferences().edit().putInt("app_theme_id", 2).putBoolean("disabled_restart", true).apply();
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        ((AppCompatActivity) activity).getDelegate().applyDayNight();
        /*
         * Restart app
         */
        Intent mIntent = new Intent(activity, HomeActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every activity in the task, so HomeActivity
        // starts alone with the new theme.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(mIntent);
        activity.finish();
        // The flag is removed once the restart has been started.
        session.getPreferences().edit().remove("disabled_restart").apply();
        return false;
    }


    /**
     * Each click clears any stored value for the list row; the false result does not mark the
     * click as consumed.
     */
    private boolean clearListCache(ListPreference preference, Preference pref){
        session.getPreferences().edit().remove(preference.getKey()).apply();
        return false;
    }


    private boolean clearMultiSelectCache(MultiSelectListPreference preference, Preference pref){
        session.getPreferences().edit().remove(preference.getKey()).apply();
        return false;
    }


    /**
     * Same PIN-or-send flow for list rows; the value sent is the chosen entry value.
     */
    private boolean onListChanged(ListPreference preference, boolean pinVerification, String key,
                                  JSONObject item, boolean refresh, Preference pref, Object newValue){
        preference.setValue(newValue.toString());
        if(pinVerification){
            new PinDialog(activity).setListener(new PinDialog.PinDialogListener() {
                @Override
                public void onCancel(PinDialog dialog) {
                    try {
                        applyPreferenceItems(pref, item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dialog.close();
                }
                @Override
                public void onPinEntered(PinDialog dialog, String pin) {
                    dialog.close();
                    saveSettingToServer(preference, key, item,
                            newValue.toString(), pin, refresh, null);
                }
            }).open();
        }else{
            saveSettingToServer(preference, key, item,
                    newValue.toString(), "", refresh, null);
        }
        return false;
    }
    /**
     * An empty items array skips the row here, before applyPreferenceItems would also return
     * without setting entries.
     */
    private void addListPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        /*
         * List empty, skip
         */
        if(item.getJSONArray("items").length() == 0){
            return;
        }
        ListPreference preference = new ListPreference(activity);
        String key = item.getString("key");
        preference.setKey("custom_set_"+key);
        preference.setTitle(item.getString("title"));
        // The dialog title copies the row title.
        preference.setDialogTitle(preference.getTitle());
        if(!item.getString("summary").isEmpty()){
            preference.setSummary(item.getString("summary"));
        }
        preference.setEnabled(item.getBoolean("enable"));
        applyPreferenceItems(preference, item);
        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener((pref) -> {
            return clearListCache(preference, pref);
        });
        boolean pinVerification = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");
        preference.setOnPreferenceChangeListener((pref, newValue) -> {
            return onListChanged(preference, pinVerification, key,
                    item, refreshOnChange, pref, newValue);
        });
        category.addPreference(preference);
    }


    /**
     * The selected set is flattened into an array in the set's iteration order and sent
     * comma-joined. Example: the selection {"a", "b"} may be sent as "a,b" or "b,a".
     */
    private boolean onMultiSelectChanged(MultiSelectListPreference preference, boolean pinVerification, String key,
                                         JSONObject item, boolean refresh, Preference pref, Object newValue){
        Set<String> selectedItem = (Set<String>) newValue;
        // The widget shows the new selection before the server answers.
        preference.setValues(selectedItem);
        String[] valuesArray = new String[selectedItem.size()];
        int a = 0;
        for (String s : selectedItem) {
            valuesArray[a] = s;
            a++;
        }
        if(pinVerification){
            new PinDialog(activity).setListener(new PinDialog.PinDialogListener() {
                @Override
                public void onCancel(PinDialog dialog) {
                    try {
                        applyPreferenceItems(pref, item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dialog.close();
                }
                @Override
                public void onPinEntered(PinDialog dialog, String pin) {
                    dialog.close();
                    // The joined string is computed once and used in both the PIN and the direct
                    // path.
                    saveSettingToServer(preference, key, item,
                            TextJoiner.join(valuesArray, ","), pin, refresh, null);
                }
            }).open();
        }else{
            saveSettingToServer(preference, key, item,
                    TextJoiner.join(valuesArray, ","),
                    "", refresh, null);
        }
        return false;
    }
    /**
     * Unlike list and drop-down items, an empty items array is still added as a row.
     */
    private void addMultiSelectPreference(PreferenceCategory category, JSONObject item) throws JSONException{
        MultiSelectListPreference preference = new MultiSelectListPreference(activity);
        String key = item.getString("key");
        preference.setKey("custom_set_"+key);
        preference.setTitle(item.getString("title"));
        preference.setDialogTitle(preference.getTitle());
        if(!item.getString("summary").isEmpty()){
            preference.setSummary(item.getString("summary"));
        }
        preference.setEnabled(item.getBoolean("enable"));
        applyPreferenceItems(preference, item);
        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener((pref) -> {
            return clearMultiSelectCache(preference, pref);
        });
        boolean pinVerification = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");
        preference.setOnPreferenceChangeListener((pref, newValue) -> {
            return onMultiSelectChanged(preference, pinVerification, key,
                    item, refreshOnChange, pref, newValue);
        });
        category.addPreference(preference);
    }


    /**
     * Same PIN-or-send flow for switch rows; the Boolean new value is sent as its string form.
     */
    private boolean onSwitchChanged(SwitchPreference preference, boolean pinVerification, String key,
                                    JSONObject item, boolean refresh, Preference pref, Object newValue){
        preference.setChecked((Boolean) newValue);
        if(pinVerification){
            new PinDialog(activity).setListener(new PinDialog.PinDialogListener() {
                @Override
                public void onCancel(PinDialog dialog) {
                    try {
                        applyPreferenceItems(pref, item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dialog.close();
                }
                @Override
                public void onPinEntered(PinDialog dialog, String pin) {
                    dialog.close();
                    saveSettingToServer(preference, key, item,
                            newValue.toString(), pin, refresh, null);
                }
            }).open();
        }else{
            saveSettingToServer(preference, key, item,
                    newValue.toString(), "", refresh, null);
        }
        return false;
    }
    /**
     * Each click clears any stored value for the switch row.
     */
    private boolean clearSwitchCache(SwitchPreference preference, Preference pref){
        session.getPreferences().edit().remove(preference.getKey()).apply();
        return false;
    }


    /**
     * The false result does not mark the click as consumed.
     */
    private boolean openUrl(String url, Preference preference){
        session.openUrl(url);
        return false;
    }
    /**
     * A link row has no key and stores nothing; defaultValue carries the URL that is opened on
     * click.
     */
    private void addUrlPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        Preference preference = new Preference(activity);
        preference.setTitle(item.getString("title"));
        preference.setEnabled(item.getBoolean("enable"));
        if(!item.getString("summary").isEmpty()){
            preference.setSummary(item.getString("summary"));
        }
        preference.setIconSpaceReserved(false);
        String url = item.getString("defaultValue");
        preference.setOnPreferenceClickListener((pref) -> {
            return openUrl(url, pref);
        });
        category.addPreference(preference);
    }

    /**
     * Same shape as the checkbox builder, using a SwitchPreference.
     */
    private void addSwitchPreference(PreferenceCategory category, JSONObject item) throws JSONException{
        SwitchPreference preference = new SwitchPreference(activity);
        String key = item.getString("key");
        preference.setKey("custom_set_"+key);
        preference.setTitle(item.getString("title"));
        preference.setEnabled(item.getBoolean("enable"));
        if(!item.getString("summary").isEmpty()){
            preference.setSummary(item.getString("summary"));
        }
        applyPreferenceItems(preference, item);
        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener((pref) -> {
            return clearSwitchCache(preference, pref);
        });
        boolean pinVerification = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");
        preference.setOnPreferenceChangeListener((pref, newValue) -> {
            return onSwitchChanged(preference, pinVerification, key,
                    item, refreshOnChange, pref, newValue);
        });
        category.addPreference(preference);
    }

    /**
     * Flips the switch only when both the reply and its settings part succeed. The stored value is
     * written first, then the widget, both as the negated old state. An outer failure or a missing
     * settings part changes nothing and shows nothing; JSON errors are only logged.
     */
    private void applyToggleResponse(SwitchPreferenceCompat preference, String responseBody){
        try{
            JSONObject response = new JSONObject(responseBody);
            if(response.getBoolean("success") && response.has("settings")){
                if(response.getJSONObject("settings").getBoolean("success")){
                    session.getPreferences().edit().putBoolean(preference.getKey(), !preference.isChecked()).apply();
                    preference.setChecked(!preference.isChecked());
                    // A success toast appears only when the settings part carries a non-empty
                    // message.
                    if(response.getJSONObject("settings").has("message") && !response.getJSONObject("settings").getString("message").isEmpty()){
                        ToastUtils.make(getContext(), response.getJSONObject("settings").getString("message"),
                                Toast.LENGTH_SHORT, ToastUtils.SUCCESS).show();
                    }
                }else{
                    // A refused toggle leaves the switch as it was and shows the server's message
                    // if there is one.
                    if(response.getJSONObject("settings").has("message") && !response.getJSONObject("settings").getString("message").isEmpty()){
                        ToastUtils.make(getContext(), response.getJSONObject("settings").getString("message"),
                                Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static so it can back the changeListener field. Edit-text rows show their raw text, list
     * rows show the label for the value or nothing when the value is not among the entries, and
     * other types keep their summary. Every path returns true, accepting the change.
     */
    private static boolean applyPreferenceSummary(Preference preference, Object newValue) {
        String stringValue = newValue.toString();
        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list (since they have separate labels/values).
            ListPreference listPreference = (ListPreference) preference;
            // Example: entries ["Small"], values ["s"] and value "s" give index 0 and the summary
            // "Small".
            int prefIndex = listPreference.findIndexOfValue(stringValue);
            if (prefIndex >= 0) {
                stringValue = listPreference.getEntries()[prefIndex].toString();
            }else{
                stringValue = "";
            }
        } else if (!(preference instanceof EditTextPreference)) {
            return true;
        }
        preference.setSummary(stringValue);
        return true;
    }
    /**
     * Fetches account details and the settings list in one post behind a non-cancellable progress
     * dialog. Whatever the outcome, buildScreen runs, so a failed fetch still yields the built-in
     * sections; without an account the security section is left out.
     */
    private void loadAccountDetails(){
        ProgressDialog progressDialog = new ProgressDialog.ProgressDialogBuilder(getContext())
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false).build();
        progressDialog.show();
        Map<String, String> params = session.getRequestParams();
        // requests[0] asks for the account and requests[settings][action]=get asks for the
        // sections; each answer comes back under its own key in the reply.
        params.put("requests[0]", "account_details");
        params.put("requests[settings][action]", "get");
        apiClient.post(session.getApiUrl("get"),
                params, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String result) {
                        progressDialog.dismiss();
                        try {
                            JSONObject response = new JSONObject(result);
                            if(response.getBoolean("success")){
                                // The account is assigned before the settings lookup, so a later
                                // parse failure keeps it.
                                account = Account.fromJson(response.getJSONObject("account_details").getJSONObject("results"));
                                // Sections are replaced only when the settings part reports
                                // success; otherwise the earlier list is used, or the default four
                                // when there is none.
                                if(response.has("settings") && response.getJSONObject("settings").getBoolean("success")){
                                    sections = response.getJSONObject("settings").getJSONArray("results");
                                }
                                buildScreen();
                            }else{
                                try {
                                    buildScreen();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                            // A missing field in the reply lands here; the screen is still built
                            // with whatever account and sections are set.
                            try {
                                buildScreen();
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    @Override
                    public void onError(String message) {
                        // A failed request builds the screen from the current state, default
                        // sections included.
                        progressDialog.dismiss();
                        try {
                            buildScreen();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
    /**
     * Lets a caller of saveSettingToServer take over the reply handling.
     */
    interface ResultCallback{
        void onResult(String result);
    }
    /**
     * Posts one setting change to the same get endpoint with action set. With refresh, a progress
     * dialog blocks the screen and the screen is rebuilt from the reply; without it, only the
     * changed row is disabled. Either way, the stored value under custom_set_ plus key is removed
     * and the row or dialog is restored when the reply or error arrives.
     */
    private void saveSettingToServer(Preference preference, String key, JSONObject item,
        String value, String pin, boolean refresh, ResultCallback resultCallback){
        // Built on every call but shown only when refresh is set.
        ProgressDialog progressDialog = new ProgressDialog.ProgressDialogBuilder(getContext())
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false).build();
        /*
         * Disable preference and display progress
         */
        if(refresh){
            progressDialog.show();
        }else if(preference != null){
            preference.setEnabled(false);
        }
        /*
         * Save value to server
         */
        Map<String, String> params = session.getRequestParams();
        params.put("requests[settings][action]", "set");
        params.put("requests[settings][key]", key);
        params.put("requests[settings][value]", value);
        // The PIN is an empty string when the item needs no verification.
        params.put("requests[settings][pin]", pin);
        params.put("requests[settings][refresh]", (refresh? "1": "0"));
        apiClient.post(session.getApiUrl("get"),
                params, new ApiClient.ApiCallback() {
                    // The stored copy is cleared first, before any other handling of the reply.
                    @Override
                    public void onSuccess(String result) {
                        /*
                         * Remove shared preference cache
                         */
                        session.getPreferences().edit().remove("custom_set_"+key).apply();
                        /*
                         * Dismiss progress dialog
                         */
                        if(refresh){
                            progressDialog.dismiss();
                        }else if(preference != null){
                            preference.setEnabled(true);
                        }
                        // A callback skips everything below, including toasts, default restoring
                        // and rebuilding.
                        if(resultCallback != null){
                            resultCallback.onResult(result);
                            return;
                        }
                        try {
                            JSONObject response = new JSONObject(result);
                            // An outer failure shows the reply's message and leaves the widget
                            // showing the new value.
                            if(response.getBoolean("success")){
                                if(response.has("settings")){
                                    /*
                                     * Apply server result
                                     */
                                    if(response.getJSONObject("settings").getBoolean("success")){
                                        if(response.getJSONObject("settings").has("results")){
                                            // New sections are kept for the rebuild below; without
                                            // refresh they wait for the next buildScreen call.
                                            sections = response.getJSONObject("settings").getJSONArray("results");
                                        }
                                        if(response.getJSONObject("settings").has("message") && !response.getJSONObject("settings").getString("message").isEmpty()){
                                            ToastUtils.make(getContext(), response.getJSONObject("settings").getString("message"),
                                                    Toast.LENGTH_SHORT, ToastUtils.SUCCESS).show();
                                        }
                                    }else{
                                        /*
                                         * Request failed, apply default value
                                         */
                                        if(preference != null){
                                            // A rejected change puts the row back to the item's
                                            // defaultValue; with a null item applyPreferenceItems
                                            // does nothing.
                                            applyPreferenceItems(preference, item);
                                        }
                                        if(response.getJSONObject("settings").has("message") && !response.getJSONObject("settings").getString("message").isEmpty()){
                                            ToastUtils.make(getContext(), response.getJSONObject("settings").getString("message"),
                                                    Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
                                        }
                                    }
                                }
                                if(refresh){
                                    // A rebuild that meets a bad section throws JSONException into
                                    // the catch below and is shown as a toast.
                                    buildScreen();
                                }
                            }else{
                                ToastUtils.make(getContext(), response.getString("message"),
                                        Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
                            }
                        } catch (JSONException e) {
                            ToastUtils.make(getContext(), e.getMessage(),
                                    Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
                        }
                    }
                    @Override
                    public void onError(String message) {
                        /*
                         * Remove shared preference cache
                         */
                        session.getPreferences().edit().remove("custom_set_"+key).apply();
                        /*
                         * Dismiss progress dialog
                         */
                        if(refresh){
                            progressDialog.dismiss();
                        }else if(preference != null){
                            preference.setEnabled(true);
                        }
                        // Errors never restore the item default; the widget keeps showing the new
                        // value.
                        ToastUtils.make(getContext(), message,
                                Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
                    }
                });
    }

    /**
     * Sets entries and the item's defaultValue on a row; used both when building a row and to undo
     * a change. DropDownPreference is tested before ListPreference because it is a subclass of it.
     * A SwitchPreferenceCompat matches no branch, and a null item does nothing.
     */
    private void applyPreferenceItems(Preference preference, JSONObject item) throws JSONException {
        if(item != null){
            if(preference instanceof DropDownPreference){
                DropDownPreference pref = (DropDownPreference) preference;
                JSONArray items = item.getJSONArray("items");
                // Empty lists return before touching entries, leaving any earlier entries in
                // place.
                if(items.length() == 0){
                    /*
                     * List empty, skip
                     */
                    return;
                }
                String[] labels = new String[items.length()];
                String[] values = new String[items.length()];
                for (int i = 0; i < items.length(); i++){
                    JSONObject singleItem = items.getJSONObject(i);
                    labels[i] = singleItem.getString("label");
                    values[i] = singleItem.getString("value");
                }
                pref.setEntries(labels);
                pref.setEntryValues(values);
                pref.setValue(item.getString("defaultValue"));
            }else if(preference instanceof SwitchPreference){
                SwitchPreference pref = (SwitchPreference) preference;
                // The default value and the checked state are both set, so the row shows the
                // item's default at once.
                pref.setDefaultValue(item.getBoolean("defaultValue"));
                pref.setChecked(item.getBoolean("defaultValue"));
            }else if(preference instanceof CheckBoxPreference){
                CheckBoxPreference pref = (CheckBoxPreference) preference;
                pref.setDefaultValue(item.getBoolean("defaultValue"));
                pref.setChecked(item.getBoolean("defaultValue"));
            }else if(preference instanceof ListPreference){
                ListPreference pref = (ListPreference) preference;
                JSONArray items = item.getJSONArray("items");
                if(items.length() <= 0){
                    return;
                }
                String[] labels = new String[items.length()];
                String[] values = new String[items.length()];
                for (int i = 0; i < items.length(); i++){
                    JSONObject singleItem = items.getJSONObject(i);
                    labels[i] = singleItem.getString("label");
                    values[i] = singleItem.getString("value");
                }
                pref.setEntries(labels);
                pref.setEntryValues(values);
                // The value must be one of the entry values to be shown as selected.
                pref.setValue(item.getString("defaultValue"));
            }else if(preference instanceof MultiSelectListPreference){
                MultiSelectListPreference pref = (MultiSelectListPreference) preference;
                JSONArray items = item.getJSONArray("items");
                // defaultValue is a comma-separated list. Example: "a,b" selects the values a and
                // b.
                Set<String> selectedItems = new HashSet<>(Arrays.asList(item.getString("defaultValue").split(",")));
                String[] labels = new String[items.length()];
                String[] values = new String[items.length()];
                for (int i = 0; i < items.length(); i++){
                    JSONObject singleItem = items.getJSONObject(i);
                    labels[i] = singleItem.getString("label");
                    values[i] = singleItem.getString("value");
                }
                pref.setEntries(labels);
                pref.setEntryValues(values);
                pref.setValues(selectedItems);
            }else if(preference instanceof EditTextPreference){
                EditTextPreference pref = (EditTextPreference) preference;
                // Edit-text rows take defaultValue as their text.
                pref.setText(item.getString("defaultValue"));
            }
        }
    }

    // Logo
    private void onLogoPicked(Uri uri) {
        // A null URI means the picker was cancelled, and nothing changes.
        if (uri != null) {
            try {
                Bitmap original = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
                // Both copies keep the aspect ratio: height is width divided by width over height.
                // Example: a 1000x500 image has ratio 2.0, giving a 252x126 preview and a 320x160
                // stored logo.
                float aspectRatio = (float) original.getWidth() / original.getHeight();

                int previewWidth = 252;
                int previewHeight = Math.round(previewWidth / aspectRatio);
                // Filtering is off, so scaling picks the nearest pixels.
                Bitmap previewBitmap = Bitmap.createScaledBitmap(original, previewWidth, previewHeight, false);

                int maxWidth = 320;
                int targetHeight = Math.round(maxWidth / aspectRatio);
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(original, maxWidth, targetHeight, false);
                String base64 = encodeBitmapBase64(scaledBitmap);
                // The stored copy is the 320-wide bitmap as Base64 PNG text, and print_use_logo is
                // turned on in the same edit.
                session.getPreferences().edit().putBoolean("print_use_logo", true).putString("logo", base64).apply();
                logoPreference.setStatus(SpannableString.valueOf(getString(R.string.used)), true);
                logoPreference.setImage(previewBitmap, true);
            } catch (IOException e) {
                // A read failure is only logged; the row and the stored logo stay unchanged.
                e.printStackTrace();
            }
        }
    }
}
