/*
 * Runs a foreground service that polls RushWorker.checkCall every 40 seconds on its own background
 * thread, as long as the "speed_driver" preferences say the driver is active, offline, in standby
 * and has a uid. The static sync method reads those preferences and either starts or stops the
 * service. Each tick checks the same conditions again and stops the service once they fail.
 * onCreate builds the thread and handler that onStartCommand relies on, and the first tick is
 * posted only after startForeground succeeds.
 */
package com.nordator.speed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Surveille les propositions de commande (RushWorker.checkCall) toutes les
 * 40 s pendant que le conducteur est HORS LIGNE, dans un service au premier plan.
 *
 * Actif uniquement si : conducteur actif, NON en ligne, attente activée
 * ("standby") et uid renseigné.
 */
public class CallWatchService extends Service {

  /**
   * The delay is 40 000 ms and runs from the end of one check, because postDelayed is called only
   * after checkCall returns.
   */
  static final long EVERY = 40_000L;
  static final String CH = "speed_standby";
  private HandlerThread handlerThread;
  private Handler handler;

  /** Démarre/arrête selon les préférences. */
  public static void sync(Context ctx) {
    SharedPreferences p = ctx.getSharedPreferences("speed_driver",
        Context.MODE_PRIVATE);
    Intent i = new Intent(ctx, CallWatchService.class);
    // Any exception from starting or stopping is swallowed, so callers never fail and the service
    // just keeps its previous state.
    try {
    if (wanted(p)) {
      ctx.startForegroundService(i);
    } else {
      ctx.stopService(i);
    }
    } catch (Exception ignored) {
    }
  }

  /**
   * All four conditions must hold. A missing "standby" key counts as enabled and a missing uid
   * counts as empty. For example, active=true, online absent, standby absent and uid="x" gives
   * true.
   */
  public static boolean wanted(SharedPreferences p) {
    return p.getBoolean("active", false)
        && !p.getBoolean("online", false)
        && p.getBoolean("standby", true)
        && !p.getString("uid", "").isEmpty();
  }

  @Override
  public IBinder onBind(Intent intent) { return null; }

  @Override
  public void onCreate() {
    super.onCreate();
    handlerThread = new HandlerThread("speed-calls");
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());
  }

  @Override
  public void onDestroy() {
    // The pending tick is removed before the looper quits, so no repost can follow. quitSafely
    // still lets a tick that is already running finish.
    if (handler != null) handler.removeCallbacks(tick);
    if (handlerThread != null) handlerThread.quitSafely();
    super.onDestroy();
  }

  /**
   * The tick runs on the "speed-calls" thread, so checkCall never blocks the main thread.
   * Preferences are read again on every run, so turning standby off or going online ends the loop.
   */
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      SharedPreferences p = getSharedPreferences("speed_driver",
          Context.MODE_PRIVATE);
      if (!wanted(p)) { stopSelf(); return; }
      RushWorker.checkCall(getApplicationContext(), p);
      handler.postDelayed(this, EVERY);
    }
  };

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The language defaults to "ar", and any value other than "fr" or "en" shows the Arabic text.
    String lang = getSharedPreferences("speed_driver", Context.MODE_PRIVATE)
        .getString("lang", "ar");
    String text = "fr".equals(lang)
        ? "Hors ligne : vous serez prévenu si Speed vous propose une commande"
        : ("en".equals(lang)
            ? "Offline: you'll be alerted if Speed offers you an order"
            : "غير متصل: سيصلك تنبيه إذا اقترح عليك Speed طلباً");
    NotificationManager nm = getSystemService(NotificationManager.class);
    // The channel is created only once, at IMPORTANCE_MIN, so the ongoing notification stays as
    // quiet as possible.
    if (nm != null && nm.getNotificationChannel(CH) == null) {
      NotificationChannel ch = new NotificationChannel(CH,
          "Attente des propositions", NotificationManager.IMPORTANCE_MIN);
      ch.setShowBadge(false);
      nm.createNotificationChannel(ch);
    }
    Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
    PendingIntent pi = PendingIntent.getActivity(this, 7010,
        open != null ? open : new Intent(this, MainActivity.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH);
    b.setSmallIcon(getApplicationInfo().icon);
    b.setContentTitle("Speed Driver");
    b.setContentText(text);
    b.setPriority(NotificationCompat.PRIORITY_MIN);
    b.setOngoing(true);
    b.setContentIntent(pi);
    Notification n = b.build();
    try {
      // From API 34 a foreground service type must be given, and this one is declared as special
      // use.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(7010, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      } else {
        startForeground(7010, n);
      }
    } catch (Exception e) {
      // Démarrage au premier plan refusé : on s'arrête.
      stopSelf();
      return START_NOT_STICKY;
    }
    // Removing the tick before posting it keeps repeated start commands from running parallel
    // chains of ticks.
    handler.removeCallbacks(tick);
    handler.post(tick);
    return START_STICKY;
  }
}
