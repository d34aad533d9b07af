/*
 * Holds the app-wide session as a lazily created singleton bound to the application context.
 * Everything else comes from the default shared preferences: the server domain, the API URLs built
 * on it, and fixed lists of theme names and paper sizes. Each getter reads the preferences afresh,
 * so a changed domain takes effect on the next URL built.
 */
package data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.mitratopserver.w38s.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's one session: its preferences and the server it talks to.
 */
public class Session {

    private static Session instance;
    private final Context context;

    private Session(Context context){
        // Keeping the application context means the singleton never holds on to the activity that
        // first asked for it.
        this.context = context.getApplicationContext();
    }

    public static Session getInstance(Context context){
        // The first caller creates the instance, and the context passed by any later caller is
        // ignored.
        if(instance == null){
            instance = new Session(context);
        }
        return instance;
    }

    /**
     * The default shared preferences, where the screen's preferences persist their values.
     */
    public SharedPreferences getPreferences(){
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Theme names in id order: 0 system default, 1 light, 2 dark.
     */
    public String[] getThemeNames(){
        return new String[]{
                context.getString(R.string.default_system),
                context.getString(R.string.light),
                context.getString(R.string.dark)
        };
    }

    public String[] getPaperSizes(){
        return new String[]{"58mm", "80mm"};
    }

    /**
     * The server's host and port: the "domain" preference, else the built-in default.
     */
    public String getDomain(){
        return getPreferences().getString("domain", context.getString(R.string.domain));
    }

    public String getApiUrl(String name){
        // Always plain http, then the domain, then /api/, then the name, so a stored domain must
        // hold only host and port, with no scheme.
        return "http://" + getDomain() + "/api/" + name;
    }

    /**
     * A new map for each request, for the caller to fill.
     */
    public Map<String, String> getRequestParams(){
        return new HashMap<>();
    }

    public void openUrl(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is needed because the intent is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
