/*
 * Builds and writes the Android log text for the logging interceptor. Request text starts with a
 * "-->" line and response text with a "<--" line. The configured Level decides whether headers and
 * bodies follow or an omitted-body note is appended. Failed responses go to Log.w, and everything
 * else to Log.i.
 */
package app.logging;

import android.util.Log;

import com.code.cardvpn.net.interceptor.logging.Level;

import java.io.IOException;
import java.util.List;

import okhttp3.Request;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for printing OkHttp3 log
 */
class LogPrinter {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private static final String DOUBLE_LINE_SEPARATOR = LINE_SEPARATOR + LINE_SEPARATOR;


    /**
     * A leading "{" goes to JSONObject and "[" to JSONArray, each re-serialized with an indent of
     * 3. Other text, including an empty string, is returned as is, and JSON that fails to parse
     * falls back to the raw string.
     */
    static String formatBody(String bodyString){
        try {
            if (bodyString.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(bodyString);
                return jsonObject.toString(3);
            } else if (bodyString.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(bodyString);
                return jsonArray.toString(3);
            } else {
                return bodyString;
            }
        }catch (JSONException e){
            return bodyString;
        }
    }

    /**
     * Used when the body isn't text-like, so the omitted note is appended at every Level.
     */
    static void logRequestHeaders(LoggingInterceptor.Builder config, Request request) {
        Log.i(config.getTag(), requestLine(config, request) + String.join("", OMITTED_REQUEST_LINES));
    }

    /**
     * The interceptor calls this only for a body whose subtype is text-like, so bodyToString
     * always has a body to read.
     */
    static void logRequestBody(LoggingInterceptor.Builder config, Request request){
        String text = requestLine(config, request);
        if (config.getLevel() == Level.BODY) {
            text += DOUBLE_LINE_SEPARATOR + formatBody(bodyToString(request));
        } else {
            text += String.join("", OMITTED_REQUEST_LINES);
        }
        Log.i(config.getTag(), text);
    }

    static void logResponseHeaders(LoggingInterceptor.Builder config, long tookMs, boolean isSuccessful,
                                        int code, String url, List<String> segments){
        String text = responseLine(tookMs, isSuccessful, code, url, segments) + String.join("", OMITTED_RESPONSE_LINES);
        log(config, isSuccessful, text);
    }
    static void logResponseBody(LoggingInterceptor.Builder config, long tookMs, boolean isSuccessful,
                           int code, String url, String formattedBody, List<String> segments){
        String text = responseLine(tookMs, isSuccessful, code, url, segments);
        if (config.getLevel() == Level.BODY) {
            text += DOUBLE_LINE_SEPARATOR + formattedBody;
        } else {
            text += String.join("", OMITTED_RESPONSE_LINES);
        }
        log(config, isSuccessful, text);
    }

    /**
     * "--> POST url", followed by the headers from level HEADERS on.
     */
    private static String requestLine(LoggingInterceptor.Builder config, Request request) {
        String text = "--> " + request.method() + " " + request.url();
        if (config.getLevel() == Level.HEADERS || config.getLevel() == Level.BODY) {
            text += LINE_SEPARATOR + request.headers().toString().trim();
        }
        return text;
    }

    /**
     * "<-- 200 url (12 ms) [a, b]"; the flag tells whether the code is 2xx.
     */
    private static String responseLine(long tookMs, boolean isSuccessful, int code, String url, List<String> segments) {
        // Example: 404, not successful, 12 ms, segments [v1, cards] gives "<-- 404 failed <url>
        // (12 ms) [v1, cards]", the list printed by its toString.
        return "<-- " + code + (isSuccessful ? " " : " failed ") + url + " (" + tookMs + " ms) " + segments;
    }

    private static void log(LoggingInterceptor.Builder config, boolean isSuccessful, String text) {
        if (isSuccessful) {
            Log.i(config.getTag(), text);
        } else {
            Log.w(config.getTag(), text);
        }
    }

    /**
     * The body is written into an in-memory okio Buffer and read back as UTF-8. An IOException
     * becomes the logged text, so logging still completes.
     */
    private static String bodyToString(Request request) {
        try {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (IOException e) {
            return e.toString();
        }
    }

    /**
     * Joined with "", each array gives a line break followed by the note. These arrays must stay
     * below LINE_SEPARATOR, which they read during static initialization.
     */
    private static final String[] OMITTED_RESPONSE_LINES = { LINE_SEPARATOR, "Omitted response body" };

    private static final String[] OMITTED_REQUEST_LINES = { LINE_SEPARATOR, "Omitted request body" };


}
