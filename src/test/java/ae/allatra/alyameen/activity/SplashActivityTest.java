/*
 * Checks that the splash screen hands over to MainActivity exactly once and then finishes, either
 * when its Lottie animation ends or at once on a double tap.
 */
package ae.allatra.alyameen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import ae.allatra.alyameen.R;

import com.airbnb.lottie.LottieAnimationView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
  private SplashActivity splash;
  private LottieAnimationView gif;

  @Before
  public void launch() throws InterruptedException {
    // Frames come only as the test moves the clock, one frame each step.
    ShadowChoreographer.setPaused(true);
    splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    gif = splash.findViewById(R.id.gif);
    // Lottie parses the composition on a background thread and posts it to the main looper,
    // where it may wait behind a layout that needs a frame.
    while (gif.getComposition() == null) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      Thread.sleep(10);
    }
  }

  @Test
  public void opensMainActivityWhenTheAnimationEnds() {
    // play(500) runs 32 frames of 16 ms (512 ms). After them the animation is still running and
    // nothing has opened.
    play(500);
    assertTrue(gif.isAnimating());
    assertNull(shadowOf(splash).getNextStartedActivity());
    assertFalse(splash.isFinishing());

    // 63 more frames (1008 ms) bring progress to 1 and trigger the handover.
    play(1000);
    assertEquals(1f, gif.getProgress(), 0f);
    assertOpensMainActivity();
  }

  @Test
  public void doubleTapOpensMainActivityAtOnce() {
    long now = SystemClock.uptimeMillis();
    // Down, up, down and up at 0, 60, 120 and 180 ms: a double tap.
    for (int i = 0; i < 4; i++) {
      int action = i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
      gif.dispatchTouchEvent(MotionEvent.obtain(now, now + 60 * i, action, 10, 10, 0));
    }
    // Progress below 1 shows the handover came from the tap, not from the animation's end.
    assertTrue(gif.getProgress() < 1f);
    assertOpensMainActivity();
  }

  private static void play(int millis) {
    // Rounds up to whole 16 ms frames, with one idle per frame so each frame's callbacks run.
    for (int i = 0; i < millis; i += 16) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }
  }

  private void assertOpensMainActivity() {
    Intent next = shadowOf(splash).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    // A second start here would mean the handover ran twice.
    assertNull(shadowOf(splash).getNextStartedActivity());
    assertTrue(splash.isFinishing());
  }
}
