/*
 * Checks the periodic rush work, driven by Phone's work event: its 15-minute unique schedule, the
 * rush-hour alert 7002 read from the rush/now document, the waiting-order alert 7003 read from
 * calls, and the update notice 7004 read from /apk/version.json. Driver state is written straight
 * into RushWorker.PREFS rather than set through the page.
 */
package com.nordator.speed;

import static com.nordator.speed.CallWatchServiceTest.ago;
import static com.nordator.speed.CallWatchServiceTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.Firestore;

public class RushWorkerTest extends PhoneTest {

  /**
   * Writes active and online with commit, so the next run of the worker already reads them.
   */
  private SharedPreferences driver(boolean active, boolean online) {
    SharedPreferences p = phone.app.getSharedPreferences(RushWorker.PREFS, Context.MODE_PRIVATE);
    p.edit().putBoolean("active", active).putBoolean("online", online).commit();
    return p;
  }

  private static void rush(String at) {
    Firestore.DOCS.put(DOCS + "rush/now", "{\"fields\":{" + at + "}}");
  }

  /**
   * Runs the due work once and tells whether that run posted this id; calling it twice in a row
   * checks that an alert is not repeated.
   */
  private boolean alerts(int id) throws Exception {
    return phone.on("work").stream().anyMatch(l -> l.startsWith("notify " + id + " "));
  }

  @Test
  public void alertsRushHourAndAWaitingOrderInOnePass() throws Exception {
    WorkManager wm = WorkManager.getInstance(phone.app);
    // Launching MainActivity again must keep the same unique work rather than enqueue a new one.
    WorkInfo work = wm.getWorkInfosForUniqueWork("rush").get().get(0);
    assertEquals(TimeUnit.MINUTES.toMillis(15), work.getPeriodicityInfo().getRepeatIntervalMillis());
    Robolectric.buildActivity(MainActivity.class).setup();
    assertEquals(work.getId(), wm.getWorkInfosForUniqueWork("rush").get().get(0).getId());
    // An active, offline driver with a fresh rush and a fresh order gets both alerts from a single
    // run.
    driver(true, false).edit().putString("uid", "driver_01").putString("lang", "en").commit();
    rush(ago(60_000));
    call("driver_01", ago(1000));
    List<String> out = phone.on("work");
    has(out, "notify 7002 speed_alerts | Rush hour in Sweida | Clients are waiting");
    has(out, "notify 7003 speed_rides | An order is waiting for you");
  }

  @Test
  public void alertsRushHourOnlyWhenNewFreshAndTheDriverIsFree() throws Exception {
    rush(ago(60_000));
    // The rush alert needs an active driver who is offline: there is none before any state is
    // stored and none while the driver is online.
    assertFalse(alerts(7002));
    driver(true, true);
    assertFalse(alerts(7002));
    driver(true, false);
    assertTrue(alerts(7002));
    // The same rush document alerts only once; an at that is 31 minutes old, or a missing at, is
    // ignored, and a new at given as doubleValue alerts again.
    assertFalse(alerts(7002));
    rush(ago(31 * 60_000));
    assertFalse(alerts(7002));
    rush("\"other\":{\"integerValue\":\"1\"}");
    assertFalse(alerts(7002));
    rush("\"at\":{\"doubleValue\":" + (System.currentTimeMillis() - 1000) + "}");
    assertTrue(alerts(7002));
  }

  @Test
  public void announcesEachNewerVersionOnceWhateverTheDriversState() throws Exception {
    // The driver is online, yet version notices still come: v 1 gives none, v 2 gives one and only
    // once, and a document without v gives none.
    driver(true, true);
    Firestore.DOCS.put("/apk/version.json", "{\"v\":1}");
    assertFalse(alerts(7004));
    Firestore.DOCS.put("/apk/version.json", "{\"v\":2}");
    assertTrue(alerts(7004));
    assertFalse(alerts(7004));
    Firestore.DOCS.put("/apk/version.json", "{}");
    assertFalse(alerts(7004));
  }
}
