/*
 * Shows a Lottie splash animation, then opens MainActivity and finishes itself. The normal exit
 * waits for an animator update at full fraction. A double tap on the animation takes the same exit
 * early, through a gesture detector that is built the first time the view is touched. In DEV
 * builds the animation is bypassed and MainActivity opens at once.
 */
package ae.allatra.alyameen.activity;

import ae.allatra.alyameen.BuildConfig;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

public final class SplashActivity extends Activity {
   /**
    * The detector is built on first use, when the activity already exists and can serve as its
    * context.
    */
   private final Lazy<GestureDetector> gestureDetector;

   public SplashActivity() {
      this.gestureDetector = LazyKt.lazy(new Function0<GestureDetector>() {
         @Override
         public GestureDetector invoke() {
            // A double tap skips the splash animation
            return new GestureDetector(SplashActivity.this, new GestureDetector.SimpleOnGestureListener() {
               @Override
               public boolean onDoubleTap(MotionEvent event) {
                  // Finishing removes the splash from the back stack, so Back does not return to
                  // it. Cancelling the animation keeps its end from opening MainActivity again.
                  ((LottieAnimationView)SplashActivity.this.findViewById(ae.allatra.alyameen.R.id.gif)).cancelAnimation();
                  SplashActivity.this.startActivity(new Intent(SplashActivity.this, MainActivity.class));
                  SplashActivity.this.finish();
                  return true;
               }
            });
         }
      });
   }

   private final GestureDetector getGestureDetector() {
      return this.gestureDetector.getValue();
   }

   @Override
   @SuppressLint({"ClickableViewAccessibility"})
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(ae.allatra.alyameen.R.layout.activity_splash);
      final LottieAnimationView animation = this.findViewById(ae.allatra.alyameen.R.id.gif);
      animation.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public final boolean onTouch(View v, MotionEvent event) {
            // Every touch on the animation view goes to the detector, and its return value tells
            // the view whether the event was consumed.
            return SplashActivity.this.getGestureDetector().onTouchEvent(event);
         }
      });
      // Dev builds leave at once and add no update listener, so the animation never drives the
      // hand-over there.
      if (BuildConfig.DEV) {
         this.startActivity(new Intent(this, MainActivity.class));
         this.finish();
      } else {
         animation.addAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animator) {
               // The hand-over waits for an update at full fraction, which is the animation's end.
               if (animator.getAnimatedFraction() == 1.0F) {
                  // Cancelling first stops further updates, so a later update cannot run this
                  // branch a second time.
                  animation.cancelAnimation();
                  SplashActivity.this.startActivity(new Intent(SplashActivity.this, MainActivity.class));
                  SplashActivity.this.finish();
               }

            }
         });
      }

   }
}
