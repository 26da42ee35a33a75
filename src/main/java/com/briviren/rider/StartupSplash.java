/*
 * Covers the host's first child with an opaque white layer that absorbs clicks and shows a centred
 * logo, and hides that child from accessibility while the layer is up. The constructor builds and
 * attaches the layer at once. On a later main-loop pass it starts the looping pulse, but only if
 * system animations are enabled, and schedules dismiss after three seconds. dismiss may also be
 * called earlier or more than once. It always cancels the timer and the pulse, but only detaches
 * the layer and restores accessibility while the layer is still a child of the same host.
 */
package com.briviren.rider;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** Full-screen branded launch surface shown over the main content for a short time. */
final class StartupSplash {
  private static final int DURATION_MS = 3000;
  private final FrameLayout overlay, parent;
  private final ObjectAnimator pulse;
  /**
   * One shared Runnable instance, so that removeCallbacks in dismiss matches the exact object that
   * postDelayed scheduled.
   */
  private final Runnable finish = this::dismiss;

  StartupSplash(Context context, FrameLayout host) {
    parent = host;
    overlay = new FrameLayout(context);
    overlay.setBackgroundColor(Color.WHITE);
    overlay.setClickable(true);
    ImageView logo = new ImageView(context);
    logo.setImageResource(R.drawable.briviren_mark);
    logo.setContentDescription("Opening Briviren Rider");
    // Converts 80 dp to pixels; for example, density 2.75 gives round(220.0) = 220.
    int size = Math.round(80 * context.getResources().getDisplayMetrics().density);
    overlay.addView(logo, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
    // Assumes the host already has its content at index 0.
    host.getChildAt(0).setImportantForAccessibility(
        View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    host.addView(overlay, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    pulse = ObjectAnimator.ofPropertyValuesHolder(
        logo,
        PropertyValuesHolder.ofFloat(View.SCALE_X, .87f, 1f),
        PropertyValuesHolder.ofFloat(View.SCALE_Y, .87f, 1f),
        PropertyValuesHolder.ofFloat(View.ALPHA, .72f, 1f));
    pulse.setDuration(600);
    pulse.setRepeatCount(ValueAnimator.INFINITE);
    pulse.setRepeatMode(ValueAnimator.REVERSE);
    pulse.setInterpolator(new AccelerateDecelerateInterpolator());
    // If the layer has been removed before this runs, neither the pulse nor the auto-dismiss is
    // started.
    overlay.post(() -> {
      if (!overlay.isAttachedToWindow()) return;
      if (ValueAnimator.areAnimatorsEnabled()) pulse.start();
      overlay.postDelayed(finish, DURATION_MS);
    });
  }

  void dismiss() {
    overlay.removeCallbacks(finish);
    pulse.cancel();
    ViewParent current = overlay.getParent();
    if (current == parent) {
      parent.removeView(overlay);
      parent.getChildAt(0).setImportantForAccessibility(
          View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }
  }
}
