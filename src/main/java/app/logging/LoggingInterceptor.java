/*
 * Logs each OkHttp call through LogPrinter when enabled and the Level isn't NONE. Before that
 * check, any headers held by the Builder are placed ahead of the request's own. The request is
 * logged first, then chain.proceed is timed, and the response is logged afterwards. Text-like
 * bodies (a subtype containing json, xml, plain or html) are read in full, and a response whose
 * body was read is returned with a rebuilt body.
 */
package app.logging;

import com.code.cardvpn.net.interceptor.logging.Level;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Log information of OkHttp request/response.
 */
public class LoggingInterceptor implements Interceptor {
  /**
   * Copied from the Builder once, at construction. It is false unless setEnabled(true) was called,
   * and when false, requests pass through without logging.
   */
  private boolean enabled;
  private Builder config;

  public static class Builder {
    private boolean enabled;
    private String tag;
    private String name;
    private int maxBodySize = 4;
    /**
     * BASIC logs only the request and response lines with omitted-body notes. HEADERS adds the
     * headers, and BODY also prints the bodies.
     */
    private Level level = Level.BASIC; //default level
    private Headers.Builder headersBuilder = new Headers.Builder();

    /**
     * The interceptor keeps this Builder as its config, so later setter calls still change
     * getLevel and getTag, while enabled stays as copied.
     */
    public LoggingInterceptor build(){
      return new LoggingInterceptor(this);
    }

    Headers buildHeaders(){
      return this.headersBuilder.build();
    }

    public Level getLevel(){
      return level;
    }

    String getTag(){
      return tag;
    }

    public Builder setMaxBodySize(int size){
      this.maxBodySize = size;
      return this;
    }

    public Builder setEnabled(boolean enabled){
      this.enabled = enabled;
      return this;
    }

    public Builder setTag(String tag){
      this.tag = tag;
      return this;
    }

    public Builder setName(String name){
      this.name = name;
      return this;
    }

    public Builder setLevel(Level level){
      this.level = level;
      return this;
    }
  }


  @Override
  public Response intercept(Chain chain) throws IOException {

    Request request = chain.request();
    // The rebuilt request takes the configured headers first. Each name in the request then gets
    // back the single value Headers.get returns, so a repeated name keeps one value.
    if (config.buildHeaders().size() > 0) {
      Headers headers = request.headers();
      Set<String> names = headers.names();
      Iterator<String> iterator = names.iterator();

      Request.Builder builder = request.newBuilder();
      builder.headers(config.buildHeaders());

      while (iterator.hasNext()) {
        String name = iterator.next();
        String value = headers.get(name);
        builder.addHeader(name, value);

      }

      request = builder.build();
    }

    if (!enabled || config.getLevel() == Level.NONE) {
      return chain.proceed(request);
    }

    RequestBody requestBody = request.body();
    MediaType mediaType = requestBody != null ? requestBody.contentType() : null;
    String subtype = mediaType != null ? mediaType.subtype() : null;

    // A body with no content type or a non-text subtype is never read, so only the request line
    // and headers are logged.
    if (subtype != null && (subtype.contains("json") || subtype.contains("xml") || subtype.contains("plain") || subtype.contains("html"))){
      LogPrinter.logRequestBody(config, request);
    }else{
      LogPrinter.logRequestHeaders(config, request);
    }

    // Timing starts after the request is logged, so tookMs covers chain.proceed alone: the later
    // interceptors and the network round trip.
    long startNs = System.nanoTime();
    Response response = chain.proceed(request);
    List<String> segmentList = request.url().pathSegments();


    long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);
    String url = response.request().toString();
    int code = response.code();
    boolean isSuccessful = response.isSuccessful();

    ResponseBody responseBody = response.body();
    mediaType = responseBody.contentType();
    subtype = mediaType != null ? mediaType.subtype() : null;
    // Same subtype test as for the request. A matching response body is read into memory in full.
    if (subtype != null && (subtype.contains("json") || subtype.contains("xml") || subtype.contains("plain") || subtype.contains("html"))){
      String bodyString = responseBody.string();
      String formattedBody = LogPrinter.formatBody(bodyString);

      LogPrinter.logResponseBody(config, tookMs, isSuccessful, code, url, formattedBody, segmentList);
      // The body was consumed above, so hand on a fresh copy
      responseBody = ResponseBody.create(mediaType, bodyString);
      // The rebuilt body keeps the original media type, so later readers see the same content
      // type.
      return response.newBuilder().body(responseBody).build();
    }else{
      LogPrinter.logResponseHeaders(config, tookMs, isSuccessful, code, url, segmentList);
    }

    return response;
  }

  private LoggingInterceptor(Builder builder){
    config = builder;
    enabled = builder.enabled;
  }
}
