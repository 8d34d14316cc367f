/*
 * Checks how MainActivity sets up its window and the bridge's WebView, and how it handles the back
 * button, on the app that Phone launches.
 */
package com.nordator.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;

public class MainActivityTest extends PhoneTest {

  @Test
  public void startsEdgeToEdgeWithThePageSettings() {
    // Edge to edge: a transparent status bar, with content drawn into display cutouts.
    Window w = phone.activity.get().getWindow();
    assertEquals(Color.TRANSPARENT, w.getStatusBarColor());
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
        w.getAttributes().layoutInDisplayCutoutMode);
    WebView wv = phone.webView();
    assertEquals("https://localhost", shadowOf(wv).getLastLoadedUrl());
    WebSettings s = wv.getSettings();
    assertFalse(s.supportZoom() || s.getBuiltInZoomControls() || s.getDisplayZoomControls());
    assertEquals(100, s.getTextZoom());
    // Media may play without a tap, and the view shows no overscroll effect, scrollbars or haptic
    // feedback.
    assertFalse(s.getMediaPlaybackRequiresUserGesture());
    assertEquals(View.OVER_SCROLL_NEVER, wv.getOverScrollMode());
    assertFalse(wv.isHorizontalScrollBarEnabled() || wv.isVerticalScrollBarEnabled()
        || wv.isHapticFeedbackEnabled());
  }

  @Test
  public void backGoesBackInThePageThenLeaves() throws Exception {
    shadowOf(phone.webView()).setCanGoBack(true);
    // Back with page history steps back in the page and does not finish; with no history the
    // activity finishes.
    assertFalse(phone.on("back").contains("finish"));
    assertEquals(1, shadowOf(phone.webView()).getGoBackInvocations());
    shadowOf(phone.webView()).setCanGoBack(false);
    assertTrue(phone.on("back").contains("finish"));
    // Android 12+ only moves the root activity to the back: on return, back uses the page again.
    shadowOf(phone.webView()).setCanGoBack(true);
    phone.on("back");
    // The count is cumulative: one from the first back and one from this one.
    assertEquals(2, shadowOf(phone.webView()).getGoBackInvocations());
  }
}
