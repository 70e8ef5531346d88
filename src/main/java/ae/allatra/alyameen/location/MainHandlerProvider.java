/*
 * Supplies the lazy initializer for LocationBridge's shared Handler, creating one bound to the
 * main looper when it is first requested.
 */
package ae.allatra.alyameen.location;

import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MainHandlerProvider extends Lambda<Handler> implements Function0<Handler> {
   public static final MainHandlerProvider INSTANCE = new MainHandlerProvider();

   MainHandlerProvider() {
      super(0);
   }

   @Override
   public final Handler invoke() {
      return new Handler(Looper.getMainLooper());
   }
}
