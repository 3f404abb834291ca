package jp.co.valvilio.reward.rewardsdk.network.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The reward server's API: form POSTs answered with JSON. Requests run one after another off the
 * main thread; each answer reaches its listener on the main thread. The token names the user's
 * session with the server.
 */
public final class RewardApiClient {

    /** Status given to a listener when the server could not be reached. */
    public static final int UNREACHABLE = -1;

    /** Hears the HTTP status and the JSON answer ({} when there is none). */
    public interface ResponseListener {
        void onResponse(int status, JSONObject body);
    }

    private static final String TAG = "RakutenReward";
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    private static String sToken;

    private RewardApiClient() {
    }

    /**
     * @return the current session's token, or null before a session
     */
    public static synchronized String getToken() {
        return sToken;
    }

    public static synchronized void setToken(String token) {
        sToken = token;
    }

    /**
     * Tells the server that this session's app code changed; the next app data binds the new one.
     */
    public static void sendAppCodeUpdate(String host, String token) {
        post(host + "/appcode/update", null, "token", token);
    }

    /**
     * Sends the app code and the date of use; the answer is not awaited.
     *
     * @throws UnsupportedEncodingException when the app code cannot be encoded
     */
    public static void sendAppData(String host, String appCode, String date, String token) throws UnsupportedEncodingException {
        sendAppData(host, appCode, date, token, null);
    }

    /**
     * Sends the app code and the date of use. The server answers 403 for an app code that it does
     * not know, else a token: the given one, or a new one when that is null or unknown.
     */
    public static void sendAppData(String host, String appCode, String date, String token, ResponseListener listener) throws UnsupportedEncodingException {
        send(host + "/appdata", "appcode=" + URLEncoder.encode(appCode, "UTF-8") + form("date", date, "token", token), listener);
    }

    /**
     * Posts the name/value pairs (null values are left out) to the URL.
     */
    public static void post(String url, ResponseListener listener, String... namesAndValues) {
        send(url, form(namesAndValues), listener);
    }

    private static String form(String... namesAndValues) {
        StringBuilder form = new StringBuilder();
        try {
            for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
                if (namesAndValues[i + 1] != null) {
                    form.append('&').append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return form.toString();
    }

    private static void send(final String url, String form, final ResponseListener listener) {
        final String body = form.startsWith("&") ? form.substring(1) : form;
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int status = UNREACHABLE;
                JSONObject answer = new JSONObject();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    status = connection.getResponseCode();
                    String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                    connection.disconnect();
                    if (!text.trim().isEmpty()) {
                        answer = new JSONObject(text);
                    }
                } catch (IOException | JSONException e) {
                    Log.w(TAG, url + ": " + e);
                }
                if (listener != null) {
                    final int finalStatus = status;
                    final JSONObject finalAnswer = answer;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(finalStatus, finalAnswer);
                        }
                    });
                }
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
