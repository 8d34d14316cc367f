/*
 * Drives LocationService through the page's start, stop and isRunning calls and through fixes sent
 * by Phone's gps and network events. It checks the foreground notice 42, the requests registered
 * on both providers, the wake lock held while running, and that fixes reach the page as location
 * events.
 */
package com.nordator.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.PowerManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

public class LocationServiceTest extends PhoneTest {

  /**
   * First request registered for the provider, which carries start's interval and distance.
   */
  private LocationRequest request(String provider) {
    return shadowOf(phone.app.getSystemService(LocationManager.class)).getLocationRequests(provider).get(0);
  }

  /**
   * After stopping, running is cleared, every location listener is removed and the wake lock is
   * released.
   */
  private void assertStopped(List<String> out) {
    has(out, "stop LocationService");
    assertFalse(LocationService.running);
    assertTrue(shadowOf(phone.app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test
  public void tracksForThePageUntilItStops() throws Exception {
    // The page subscribes first, so each fix that SpeedLocationPlugin emits comes back as a js
    // line for the addListener callback.
    page("addListener", "{\"eventName\":\"location\"}");
    List<String> out = page("start", "{\"title\":\"En ligne\",\"text\":\"Course\",\"interval\":2000,\"distance\":5}");
    has(out, "start LocationService");
    has(out, "notify 42 speed_location | En ligne | Course");
    assertTrue(LocationService.running);
    for (String provider : new String[]{"gps", "network"}) {
      assertEquals(2000, request(provider).getIntervalMillis());
      assertEquals(5f, request(provider).getMinUpdateDistanceMeters(), 0);
    }
    PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
    assertTrue(wake.isHeld());
    // A gps fix reaches the page as a kept (save:true) callback on addListener.
    has(phone.on("gps 32.7 36.5"), "js window.Capacitor.fromNative({\"save\":true,\"callbackId\":\"addListener\"");
    assertTrue(page("isRunning", "{}").get(0).contains("\"running\":true"));
    assertStopped(page("stop", "{}"));
  }

  @Test
  public void dropsANetworkFixUnder30sAfterGps() throws Exception {
    page("addListener", "{\"eventName\":\"location\"}");
    page("start", "{\"interval\":1000}");
    // The gps fix yields one js line; a network fix 29 s later yields none, and one at 30 s is
    // delivered.
    assertEquals(1, phone.on("gps 32.7 36.5").size());
    phone.on("wait 29");
    assertTrue(phone.on("network 32.8 36.6").isEmpty());
    phone.on("wait 1");
    has(phone.on("network 32.9 36.7"), "js");
  }

  @Test
  public void defaultsAndStopsWhenRemovedFromRecents() throws Exception {
    // With no options the notice title is Speed with empty text, and start's defaults give 5000 ms
    // and 10 m.
    has(page("start", "{}"), "notify 42 speed_location | Speed | ");
    assertEquals(5000, request("gps").getIntervalMillis());
    assertEquals(10f, request("network").getMinUpdateDistanceMeters(), 0);
    // Removing the task from recents ends the service just as stop does.
    assertStopped(phone.on("swipe"));
  }
}
