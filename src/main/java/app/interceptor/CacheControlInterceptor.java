/*
 * Sets caching headers on every call according to connectivity. When
 * NetworkUtils.isNetworkAvailable reports true, the request goes out unchanged and the response is
 * marked cacheable for 60 seconds. Otherwise the request is forced to the cache, and the response
 * allows entries up to 259200 seconds (three days) stale.
 */
package app.interceptor;

import android.content.Context;

import util.NetworkUtils;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class CacheControlInterceptor implements Interceptor {
    private Context context;

    public CacheControlInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // Online: let the response be cached for a short time
        if (NetworkUtils.isNetworkAvailable(context)) {
            return chain.proceed(request)
                    .newBuilder()
                    .removeHeader("Pragma")
                    .removeHeader("Cache-Control")
                    .header("Cache-Control", "public, max-age=" + 60)
                    .build();
        }

        // Offline: serve from the cache only
        return chain.proceed(request.newBuilder()
                .cacheControl(CacheControl.FORCE_CACHE)
                .build())
                .newBuilder()
                .removeHeader("Pragma")
                .removeHeader("Cache-Control")
                .header("Cache-Control", "public, only-if-cached, max-stale=" + 259200)
                .build();
    }
}
