package c.a.a.b.i;

/** Stand-in for Google Play services' task failure listener. */
public interface e_2 {
  void a(Exception exception);
}
