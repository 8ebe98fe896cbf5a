/*
 * Blocks a caller until the request's listener callbacks arrive: onResponse and onErrorResponse
 * store the outcome and call notifyAll, while get waits on the same monitor. cancel and
 * isCancelled report false unless setRequest was called.
 */
package io.predict;

import com.android.volley.Request;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A Future that represents a request, used as both its response and error listener.
 *
 * @param <T> The type of parsed response this future expects.
 */
public class RequestFuture<T> implements ResponseResult.ErrorListener, ResponseResult.SuccessListener<T>,
    Future<T> {

  /** The request to which this future is attached. */
  private Request<?> request;

  private T result;
  private PredictException volleyError;
  private boolean done = false;

  public static <E> RequestFuture<E> create() {
    return new RequestFuture<E>();
  }

  private RequestFuture() {
  }

  public void setRequest(Request<?> request) {
    this.request = request;
  }

  @Override
  public synchronized boolean cancel(boolean mayInterruptIfRunning) {
    if (request == null) {
      return false;
    }

    if (!isDone()) {
      request.cancel();
      return true;
    } else {
      return false;
    }
  }

  @Override
  public T get() throws InterruptedException, ExecutionException {
    try {
      return doGet(null);
    } catch (TimeoutException e) {
      // get() cannot declare TimeoutException, so it is wrapped in an AssertionError.
      throw new AssertionError(e);
    }
  }

  @Override
  public T get(long timeout, TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {
    // Converts any unit to milliseconds; zero or negative means no waiting.
    return doGet(TimeUnit.MILLISECONDS.convert(timeout, unit));
  }

  private synchronized T doGet(Long timeoutMs)
      throws InterruptedException, ExecutionException, TimeoutException {
    // An error takes precedence over a result, both before and after waiting.
    if (volleyError != null) {
      throw new ExecutionException(volleyError);
    }

    if (done) {
      return result;
    }

    if (timeoutMs == null) {
      // Untimed get uses wait(0), which waits until notified.
      wait(0);
    } else if (timeoutMs > 0) {
      wait(timeoutMs);
    }

    if (volleyError != null) {
      throw new ExecutionException(volleyError);
    }

    // Still not done after the wait, for example because time ran out, raises TimeoutException.
    if (!done) {
      throw new TimeoutException();
    }

    return result;
  }

  @Override
  public boolean isCancelled() {
    if (request == null) {
      return false;
    }
    return request.isCanceled();
  }

  @Override
  public synchronized boolean isDone() {
    // Done once a response or error has arrived, or once the attached request is cancelled.
    return done || volleyError != null || isCancelled();
  }

  @Override
  public synchronized void onResponse(T response) {
    done = true;
    result = response;
    notifyAll();
  }

  @Override
  public synchronized void onErrorResponse(PredictException error) {
    volleyError = error;
    notifyAll();
  }

}
