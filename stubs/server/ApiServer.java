/*
 * Stand-in for the reseller's API server, for tests and the start launcher only: a small working
 * replacement on the JDK's HTTP server that keeps one account in memory, seeded from
 * stubs/account.json, and answers the app's form posts with JSON computed from the request and
 * that state.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ApiServer {

    private final HttpServer server;
    private final JSONObject account;

    public ApiServer() throws IOException, JSONException {
        account = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/account.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** Host and port, as the app's "domain" preference takes them. */
    public String domain(){
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The account's live state: pin, password, security, PIN flags and settings. */
    public JSONObject account(){
        return account;
    }

    public void stop(){
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            if(path.equals("/api/get")){
                reply = get(form);
            }else if(path.equals("/api/update-security")){
                reply = updateSecurity(form);
            }else if(path.equals("/api/update-pin")){
                reply = updateSecret("pin", form.get("pin"), form.get("new_pin"));
            }else if(path.equals("/api/update-password")){
                reply = updateSecret("password", form.get("password"), form.get("new_password"));
            }else{
                reply = result(false, "Unknown API " + path);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String body){
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")){
            int eq = pair.indexOf('=');
            if(eq > 0){
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static JSONObject result(boolean success, String message) throws JSONException {
        return new JSONObject().put("success", success).put("message", message);
    }

    private JSONObject get(Map<String, String> form) throws JSONException {
        JSONObject reply = new JSONObject().put("success", true);
        boolean understood = false;
        if("account_details".equals(form.get("requests[0]"))){
            understood = true;
            reply.put("account_details", new JSONObject().put("success", true)
                    .put("results", new JSONObject().put("security", account.getJSONObject("security"))));
        }
        String action = form.get("requests[settings][action]");
        if("get".equals(action)){
            understood = true;
            reply.put("settings", new JSONObject().put("success", true).put("results", account.getJSONArray("settings")));
        }else if("set".equals(action)){
            understood = true;
            reply.put("settings", setSetting(form.get("requests[settings][key]"),
                    form.get("requests[settings][value]"), form.get("requests[settings][pin]")));
        }
        return understood ? reply : result(false, "Unknown request");
    }

    private JSONObject setSetting(String key, String value, String pin) throws JSONException {
        boolean pinMatches = account.getString("pin").equals(pin);
        if("pref_use_pin_trx".equals(key) || "pref_use_pin_app".equals(key)){
            if(!pinMatches){
                return result(false, "Wrong PIN");
            }
            account.put(key, "1".equals(value));
            return result(true, "Saved");
        }
        JSONObject item = findItem(key);
        if(item == null){
            return result(false, "Unknown setting " + key);
        }
        if(item.optBoolean("pinVerification") && !pinMatches){
            return result(false, "Wrong PIN");
        }
        String type = item.getString("type");
        item.put("defaultValue", type.equals("switch") || type.equals("checkbox") ? (Object) Boolean.parseBoolean(value) : value);
        return result(true, "Saved").put("results", account.getJSONArray("settings"));
    }

    private JSONObject findItem(String key) throws JSONException {
        JSONArray sections = account.getJSONArray("settings");
        for (int n = 0; n < sections.length(); n++){
            JSONObject section = sections.optJSONObject(n);
            JSONArray items = section == null ? new JSONArray() : section.getJSONArray("items");
            for (int m = 0; m < items.length(); m++){
                if(items.getJSONObject(m).optString("key").equals(key)){
                    return items.getJSONObject(m);
                }
            }
        }
        return null;
    }

    private JSONObject updateSecurity(Map<String, String> form) throws JSONException {
        String otp = form.get("otp");
        if(!"email".equals(otp) && !"sms".equals(otp) && !"none".equals(otp)){
            return result(false, "Unknown OTP method " + otp);
        }
        account.getJSONObject("security").put("otp", otp)
                .put("login_notify", "1".equals(form.get("login_notify")))
                .put("order_verify", "yes".equals(form.get("password_verify")));
        return result(true, "Security settings saved");
    }

    private JSONObject updateSecret(String name, String current, String next) throws JSONException {
        if(!account.getString(name).equals(current)){
            return result(false, "Wrong current " + name);
        }
        if(next == null || next.isEmpty()){
            return result(false, "The new " + name + " is empty");
        }
        account.put(name, next);
        return result(true, "Your " + name + " has been changed");
    }
}
