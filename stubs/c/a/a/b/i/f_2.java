package c.a.a.b.i;

/** Stand-in for Google Play services' task success listener. */
public interface f_2<TResult> {
  void onSuccess(TResult result);
}
