package app.logging;

import java.util.List;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for printing OkHttp3 log
 */
class LogPrinter {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * On Android, where line.separator is "\n", this is "\n\n".
     */
    private static final String DOUBLE_LINE_SEPARATOR = LINE_SEPARATOR + LINE_SEPARATOR;


    /**
     * Bodies starting with "{" or "[" are re-indented by 3 spaces. Other bodies, and JSON that
     * fails to parse, come back unchanged. Leading whitespace such as " {" skips formatting.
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

    static void logRequestHeaders(LoggingInterceptor.Builder config, Request request) {
    }

    static void logRequestBody(LoggingInterceptor.Builder config, Request request){

    }

    static void logResponseHeaders(LoggingInterceptor.Builder config, long tookMs, boolean isSuccessful,
                                        int code, String url, List<String> segments){

    }
    static void logResponseBody(LoggingInterceptor.Builder config, long tookMs, boolean isSuccessful,
                           int code, String url, String formattedBody, List<String> segments){

    }

    private static final String[] OMITTED_RESPONSE_LINES = { LINE_SEPARATOR, "Omitted response body" };

    private static final String[] OMITTED_REQUEST_LINES = { LINE_SEPARATOR, "Omitted request body" };


}
