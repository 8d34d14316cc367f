// The phone's stand-in (README): under Robolectric it plays the device and Android's part for the app.
// It launches the app through the manifest's launcher intent, with its permissions granted and a
// WebView package set, then takes events one a line (standard input, or the file named) and prints
// what the app does in answer: each script the bridge runs in the page, each notification posted,
// each service started or stopped, and the activity finishing. Events:
//   back                          the back button
//   {"callbackId":…}              a message the page posts to the bridge (native-bridge.js's JSON)
//   gps LAT LNG, network LAT LNG  a fix that the device delivers to the registered listeners
//   wait SECONDS                  time passes, and what is due in it runs
//   work                          the periodic work that is due runs, through WorkManager
//   swipe                         the task is removed from recents
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowWebView;

public class Phone {
  public final Application app = RuntimeEnvironment.getApplication();
  public final ActivityController<? extends Activity> activity;
  private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
  private final Map<Integer, Notification> posted = new HashMap<>();
  private final List<String> out = new ArrayList<>();
  private String script;
  private boolean finished;
  private int startId;

  public Phone() throws Exception {
    PackageManager pm = app.getPackageManager();
    shadowOf(app).grantPermissions(
        pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0.6778.200";
    ShadowWebView.setCurrentWebViewPackage(webView);
    WorkManagerTestInitHelper.initializeTestWorkManager(app,
        new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
    activity = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
    settle();
  }

  public WebView webView() {
    return ((BridgeActivity) activity.get()).getBridge().getWebView();
  }

  /** Takes one event and returns what the app did in answer (first, at its start), a line each. */
  public List<String> on(String event) throws Exception {
    String[] w = event.trim().split("\\s+");
    if (event.trim().startsWith("{")) {
      ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(event);
    } else if (w[0].equals("back")) {
      activity.get().onBackPressed();
    } else if (w[0].equals("gps") || w[0].equals("network")) {
      Location fix = new Location(w[0]);
      fix.setLatitude(Double.parseDouble(w[1]));
      fix.setLongitude(Double.parseDouble(w[2]));
      fix.setTime(ShadowSystem.currentTimeMillis());
      fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
      shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    } else if (w[0].equals("wait")) {
      for (int s = 0; s < Integer.parseInt(w[1]); s++) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
      }
    } else if (w[0].equals("work")) {
      WorkManager wm = WorkManager.getInstance(app);
      for (WorkInfo work : wm.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(work.getId());
      }
    } else if (w[0].equals("swipe")) {
      for (ServiceController<? extends Service> s : new ArrayList<>(services.values())) {
        s.get().onTaskRemoved(new Intent());
      }
      activity.get().finish();
    } else if (!w[0].isEmpty()) {
      out.add("? " + event);
    }
    settle();
    List<String> said = new ArrayList<>(out);
    out.clear();
    return said;
  }

  /** Runs what is due on every looper, and Android's part in it, until nothing more is. */
  private void settle() throws Exception {
    for (int round = 0; round < 20; round++) {
      for (Looper l : ShadowLooper.getAllLoopers()) {
        if (l != Looper.getMainLooper() && l.getThread().isAlive()) shadowOf(l).idle();
      }
      boolean busy = false;
      while (!shadowOf(Looper.getMainLooper()).isIdle()) {
        shadowOf(Looper.getMainLooper()).runOneTask();
        watch();
        busy = true;
      }
      busy |= services();
      watch();
      if (!busy) return;
    }
  }

  private void watch() {
    String last = shadowOf(webView()).getLastEvaluatedJavascript();
    if (last != null && last != script) out.add("js " + (script = last));
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    for (StatusBarNotification s : shadowOf(nm).getActiveNotifications()) {
      Notification n = s.getNotification();
      if (posted.put(s.getId(), n) != n) {
        out.add("notify " + s.getId() + " " + n.getChannelId() + " | "
            + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
            + n.extras.getCharSequence(Notification.EXTRA_TEXT));
      }
    }
    if (!finished && activity.get().isFinishing()) {
      finished = true;
      out.add("finish");
    }
  }

  /** Creates, starts and destroys the services that the app starts and stops, as Android does. */
  private boolean services() throws Exception {
    boolean acted = false;
    Intent i;
    while ((i = shadowOf(app).getNextStartedService()) != null) {
      String name = name(i);
      ServiceController<? extends Service> s = services.get(name);
      if (s == null) {
        s = Robolectric.buildService(Class.forName(i.getComponent().getClassName())
            .asSubclass(Service.class), i).create();
        services.put(name, s);
      }
      out.add("start " + name);
      s.withIntent(i).startCommand(0, ++startId);
      acted = true;
    }
    while ((i = shadowOf(app).getNextStoppedService()) != null) {
      acted |= stop(name(i));
    }
    for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
      if (shadowOf(e.getValue().get()).isStoppedBySelf()) acted |= stop(e.getKey());
    }
    return acted;
  }

  private static String name(Intent service) {
    return service.getComponent().getShortClassName().replaceFirst("^\\.", "");
  }

  private boolean stop(String name) {
    ServiceController<? extends Service> s = services.remove(name);
    if (s == null) return false;
    s.destroy();
    out.add("stop " + name);
    return true;
  }

  public static void main(String[] args) {
    if (args.length > 0) System.setProperty("phone.events", args[0]);
    org.junit.runner.Result r = JUnitCore.runClasses(Run.class);
    r.getFailures().forEach(f -> f.getException().printStackTrace());
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  /** Robolectric runs the app only inside a test's sandbox (its own class loader): the run is one. */
  @RunWith(org.robolectric.RobolectricTestRunner.class)
  public static class Run {
    @Test
    public void run() throws Exception {
      Phone phone = new Phone();
      String file = System.getProperty("phone.events");
      try (BufferedReader in = new BufferedReader(file != null
          ? new FileReader(file) : new InputStreamReader(System.in))) {
        for (String line; (line = in.readLine()) != null; ) {
          for (String said : phone.on(line)) System.out.println(said);
        }
      }
    }
  }
}
