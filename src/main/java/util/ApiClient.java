/*
 * Sends a POST form to a URL on a new thread for each call and reports back through the callback
 * on the main thread. The params are URL-encoded into the body. A 2xx status hands the body text
 * to onSuccess, while any other status or an IOException goes to onError with a short message.
 */
package util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Posts forms to the server on a background thread and answers on the main thread.
 */
public class ApiClient {

    /**
     * Bound to the main looper, so callbacks may touch views whichever background thread posts
     * them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ApiClient(Context context){
    }

    public void post(String url, Map<String, String> params, ApiCallback callback){
        new Thread(() -> {
            try {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> param : params.entrySet()){
                    // Adds & only between pairs. For params pin=1 and new_pin=2 the body is
                    // pin=1&new_pin=2, in the map's iteration order, with spaces encoded as + and
                    // other symbols percent-encoded.
                    if(form.length() > 0){
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                if(status >= 200 && status < 300){
                    String body = read(connection.getInputStream());
                    mainHandler.post(() -> callback.onSuccess(body));
                }else{
                    // For example, a 404 gives a message such as "404 Not Found", built from the
                    // code and the status line's text.
                    String message = status + " " + connection.getResponseMessage();
                    mainHandler.post(() -> callback.onError(message));
                }
                connection.disconnect();
            } catch (IOException e) {
                // This also covers connection failures, such as a refused connection; the
                // exception's message becomes the error text.
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ){
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        }
    }

    public interface ApiCallback {
        void onSuccess(String result);
        void onError(String message);
    }
}
