package c.a.a.b.i;

import android.app.Activity;

/**
 * Stand-in for Google Play services' task: already complete, with a result or an exception, so
 * each listener added is called at once if it fits the outcome.
 */
public class i<TResult> {
  private final TResult result;
  private final Exception exception;

  public i(TResult result, Exception exception) {
    this.result = result;
    this.exception = exception;
  }

  public i<TResult> a(Activity activity, e_2 failureListener) {
    if (exception != null) {
      failureListener.a(exception);
    }
    return this;
  }

  public i<TResult> a(f_2<? super TResult> successListener) {
    if (exception == null) {
      successListener.onSuccess(result);
    }
    return this;
  }
}
