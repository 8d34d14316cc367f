/*
 * Checks the driver-watch path end to end. The page's setDriver stores the driver's state and
 * starts or stops CallWatchService, which posts a standby notice (7010). While a calls document
 * for the driver's uid holds a recent at, the service also posts the waiting-order alert (7003) on
 * the rides channel. Orders are seeded as Firestore REST documents in stubs.Firestore.DOCS, and
 * time moves on through Phone's wait event, so each assertion reads the lines printed for one
 * event. The last test checks which channel Alerts.show picks for each id.
 */
package com.nordator.speed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import java.util.List;

import org.junit.Test;

import stubs.Firestore;

public class CallWatchServiceTest extends PhoneTest {
  /**
   * Left without its closing brace so each use appends more fields and closes it, e.g. DRIVER +
   * ",\"lang\":\"en\"}".
   */
  static final String DRIVER = "{\"active\":true,\"online\":false,\"uid\":\"driver_01\"";

  /**
   * Stores a calls document for the uid in the Firestore REST shape {"fields":{...}}, replacing
   * any earlier one; at is the field text, usually built by ago.
   */
  static void call(String uid, String at) {
    Firestore.DOCS.put(DOCS + "calls/" + uid, "{\"fields\":{" + at + "}}");
  }

  /**
   * Builds an at field as a Firestore integerValue, which is a string of epoch milliseconds, ms
   * before now; ago(2000) is an order placed two seconds ago.
   */
  static String ago(long ms) {
    return "\"at\":{\"integerValue\":\"" + (System.currentTimeMillis() - ms) + "\"}";
  }

  private Notification alert(int id) {
    return shadowOf(phone.app.getSystemService(NotificationManager.class)).getNotification(id);
  }

  @Test
  public void watchesForWaitingOrdersWhileOffline() throws Exception {
    // An order two seconds old is already waiting when the driver turns active and offline, so the
    // first setDriver both starts the watch and posts 7003 at once.
    call("driver_01", ago(2000));
    List<String> out = page("setDriver", DRIVER + ",\"lang\":\"en\"}");
    has(out, "start CallWatchService");
    has(out, "notify 7010 speed_standby | Speed Driver | Offline: you'll be alerted");
    has(out, "notify 7003 speed_rides | An order is waiting for you | Demand is high");
    // Replacing the document makes a new order; 39 s of waiting print nothing, and the 40th second
    // brings the alert, which pins the watch's next check at 40 s.
    call("driver_01", ago(1000));
    assertTrue(phone.on("wait 39").isEmpty());
    has(phone.on("wait 1"), "notify 7003 speed_rides | An order is waiting for you");
    has(page("setDriver", "{\"online\":true}"), "stop CallWatchService");
  }

  @Test
  public void stopsAtItsNextCheckAndSpeaksTheDriversLanguage() throws Exception {
    has(page("setDriver", DRIVER + ",\"lang\":\"fr\"}"), "notify 7010 speed_standby | Speed Driver | Hors ligne");
    // commit writes synchronously, so the uid is gone before the wait; the running watch notices
    // only at its next check, 40 s later, and stops itself.
    phone.app.getSharedPreferences(RushWorker.PREFS, Context.MODE_PRIVATE).edit().remove("uid").commit();
    has(phone.on("wait 40"), "stop CallWatchService");
    // Setting standby to true starts the watch again; the asserted text is the standby notice
    // produced for this lang.
    has(page("setDriver", DRIVER + ",\"standby\":true,\"lang\":\"de\"}"), "notify 7010 speed_standby | Speed Driver | غير متصل");
    has(page("setDriver", "{\"standby\":false}"), "stop CallWatchService");
    // With standby now stored as false, an active offline driver gets no watch, unlike the first
    // test where standby was never set.
    assertTrue(page("setDriver", DRIVER + ",\"standby\":false}").stream().noneMatch(l -> l.startsWith("start")));
  }

  @Test
  public void alertsAWaitingOrderOnceWhileFreshAndValid() {
    // Calls RushWorker.checkCall directly, with no service or work, to test which calls documents
    // it alerts on.
    SharedPreferences p = phone.app.getSharedPreferences(RushWorker.PREFS, Context.MODE_PRIVATE);
    p.edit().putString("uid", "driver_01").putString("lang", "fr").commit();
    NotificationManager nm = phone.app.getSystemService(NotificationManager.class);
    // No calls document yet (the server answers 404), then one without at, then one 31 minutes
    // old: none of the three posts anything.
    RushWorker.checkCall(phone.app, p);
    call("driver_01", "\"other\":{\"integerValue\":\"1\"}");
    RushWorker.checkCall(phone.app, p);
    call("driver_01", ago(31 * 60_000));
    RushWorker.checkCall(phone.app, p);
    assertEquals(0, shadowOf(nm).size());
    // An at stored as doubleValue is read as well, and five seconds counts as fresh, so 7003 is
    // posted with its French title.
    call("driver_01", "\"at\":{\"doubleValue\":" + (System.currentTimeMillis() - 5000) + "}");
    RushWorker.checkCall(phone.app, p);
    assertEquals("Une commande vous attend", alert(7003).extras.getString(Notification.EXTRA_TITLE));
    nm.cancelAll();
    // After the alerts are cleared, checking the same order again posts nothing, and neither does
    // a fresh order for uid short; the size check below covers both.
    RushWorker.checkCall(phone.app, p);
    call("short", ago(1000));
    p.edit().putString("uid", "short").commit();
    RushWorker.checkCall(phone.app, p);
    assertEquals(0, shadowOf(nm).size());
  }

  @Test
  public void alertsARideWithItsSoundAndOthersWithTheDefaults() throws Exception {
    // rideAlert posts 7001 on speed_rides with the page's title and body as they are.
    has(page("rideAlert", "{\"title\":\"Nouvelle course\",\"body\":\"Place Tichrine\"}"),
        "notify 7001 speed_rides | Nouvelle course | Place Tichrine");
    NotificationManager nm = phone.app.getSystemService(NotificationManager.class);
    NotificationChannel rides = nm.getNotificationChannel("speed_rides");
    // The rides channel has the app's own sound and a vibration that starts at once, then goes 400
    // ms on and 150 ms off, three pulses in all.
    Uri sound = Uri.parse("android.resource://com.nordator.speed/" + R.raw.speed_ride);
    long[] pattern = {0, 400, 150, 400, 150, 400};
    assertEquals(sound, rides.getSound());
    assertArrayEquals(pattern, rides.getVibrationPattern());
    // Another id, here 7004, goes to speed_alerts with the system's default notification sound.
    Alerts.show(phone.app, 7004, "Speed", "1.1");
    assertEquals("speed_alerts", alert(7004).getChannelId());
    assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, nm.getNotificationChannel("speed_alerts").getSound());
    // Tapping either alert opens MainActivity.
    for (int id : new int[]{7001, 7004}) {
      assertEquals(MainActivity.class.getName(),
          shadowOf(alert(id).contentIntent).getSavedIntent().getComponent().getClassName());
    }
  }
}
