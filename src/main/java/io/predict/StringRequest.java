package io.predict;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * A canned request for retrieving the response body at a given URL as a String.
 */
public class StringRequest extends Request<String> {
  /**
   * Only success goes through this listener. Errors go to the error listener passed to Request.
   */
  private final ResponseResult.SuccessListener<String> listener;

  /**
   * Creates a new request with the given method.
   *
   * @param method the request method to use
   * @param url URL to fetch the string at
   * @param listener Listener to receive the String response
   * @param errorListener Error listener
   */
  public StringRequest(int method, String url, ResponseResult.SuccessListener<String> listener,
      Response.ErrorListener errorListener) {
    super(method, url, errorListener);
    this.listener = listener;
  }

  /**
   * Creates a new request with method 0.
   *
   * @param url URL to fetch the string at
   * @param listener Listener to receive the String response
   * @param errorListener Error listener
   */
  public StringRequest(String url, ResponseResult.SuccessListener<String> listener, Response.ErrorListener errorListener) {
    this(0, url, listener, errorListener);
  }

  @Override
  protected void deliverResponse(String response) {
    listener.onResponse(response);
  }

  @Override
  protected Response<String> parseNetworkResponse(NetworkResponse response) {
    String parsed;
    try {
      // Decodes the body with the charset named in the response headers.
      parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
    } catch (UnsupportedEncodingException e) {
      // An unsupported charset falls back to the platform default charset.
      parsed = new String(response.data);
    }
    // The cache entry is built from the same response's headers.
    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
  }
}
