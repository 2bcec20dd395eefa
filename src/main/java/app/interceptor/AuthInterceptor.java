package app.interceptor;

import android.text.TextUtils;

import com.code.cardvpn.controller.AppState;
import com.code.cardvpn.controller.EventTracker;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the AppState token under the Authorization name and records each request's path with
 * EventTracker before sending it.
 */
public class AuthInterceptor implements Interceptor {
    private Charset charset;

    public AuthInterceptor(){
        charset = StandardCharsets.UTF_8;
    }

    private Request copyRequest(Request request){
        return request.newBuilder().build();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        String token = AppState.Companion.getInstance().getToken();
        // A null or empty token leaves the request without an Authorization header. The token is
        // sent as it is, with no scheme prefix.
        if (!TextUtils.isEmpty(token)) {
            builder.addHeader("Authorization", token);
        }
        // The tracked request and the sent request are this same copy.
        Request request = copyRequest(builder.build());

        //Tracking
        EventTracker.Companion.getInstance().logKeyWithUrl("m_request_card",request.url().url().getPath(),-2,null);

        return chain.proceed(request);
    }
}
