/*
 * Tracks position in a foreground service while the driver is online. It registers GPS and network
 * updates on the main looper, holds a partial wake lock and forwards each fix it accepts to
 * SpeedLocationPlugin.emit. Every start refreshes the ongoing notification from the intent extras,
 * but listeners and the wake lock are set up only while lm is null. onDestroy releases both and
 * clears lm so that a later start registers again.
 */
package com.nordator.speed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

/**
 * Suivi de position en premier plan pendant que le conducteur est en ligne :
 * les positions GPS et réseau sont transmises via le canal SpeedLocation.
 */
public class LocationService extends Service implements LocationListener {

  /**
   * This flag is volatile so other threads see it. It becomes true only after a successful start
   * and goes back to false in onDestroy.
   */
  static volatile boolean running = false;
  private static final String CHANNEL = "speed_location";
  private LocationManager lm;
  private PowerManager.WakeLock wake;
  // Dernier fix GPS : un fix réseau qui le suit de moins de 30 s est ignoré.
  private Location lastGps;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The intent is null when the system restarts this sticky service, so the title falls back to
    // "Speed" and the text to an empty string.
    String title = (intent != null && intent.getStringExtra("title") != null)
        ? intent.getStringExtra("title") : "Speed";
    String text = (intent != null && intent.getStringExtra("text") != null)
        ? intent.getStringExtra("text") : "";
    // The interval is in milliseconds and defaults to 5000; the distance is in metres and defaults
    // to 10. Both are read as int extras.
    long minTime = (intent != null) ? intent.getIntExtra("interval", 5000) : 5000;
    float minDis = (intent != null) ? intent.getIntExtra("distance", 10) : 10;

    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (nm != null) {
      NotificationChannel ch = new NotificationChannel(CHANNEL,
          "Position (en ligne)", NotificationManager.IMPORTANCE_LOW);
      ch.setShowBadge(false);
      nm.createNotificationChannel(ch);
    }
    Intent open = new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pi = PendingIntent.getActivity(this, 0, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL);
    b.setContentTitle(title);
    b.setContentText(text);
    b.setSmallIcon(R.drawable.ic_stat_speed);
    b.setOngoing(true);
    b.setOnlyAlertOnce(true);
    b.setContentIntent(pi);
    b.setPriority(NotificationCompat.PRIORITY_LOW);
    b.setCategory("service");
    b.setLocalOnly(true);
    Notification n = b.build();
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // On API 29 and later the notification is started with the location service type. Id 42 is
        // used in both branches.
        startForeground(42, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      } else {
        startForeground(42, n);
      }
    } catch (Exception e) {
      // Démarrage au premier plan refusé : on s'arrête.
      stopSelf();
      return START_NOT_STICKY;
    }

    // Repeated start commands only update the notification and do not register listeners or take
    // the wake lock a second time.
    if (lm == null) {
      lm = (LocationManager) getSystemService(LOCATION_SERVICE);
      // GPS pour la précision, et réseau
      for (String provider : new String[]{LocationManager.GPS_PROVIDER,
          LocationManager.NETWORK_PROVIDER}) {
        try {
          // Each provider is tried on its own, so if the device lacks one provider or it throws,
          // the other can still register.
          if (lm != null && lm.getAllProviders().contains(provider)) {
            lm.requestLocationUpdates(provider, minTime, minDis, this,
                Looper.getMainLooper());
          }
        } catch (Exception ignored) {
        }
      }
      // Garde le processeur éveillé tant que le service tourne.
      try {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
          wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "speed:location");
          // The lock is not reference counted, so the single release in onDestroy frees it.
          wake.setReferenceCounted(false);
          wake.acquire();
        }
      } catch (Exception e) {
      }
    }

    running = true;
    return START_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Swiping the app away from recents stops tracking.
    stopSelf();
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    running = false;
    try {
      // Removing updates and releasing the lock sit in separate try blocks, so a failure in one
      // still lets the other run.
      if (lm != null) lm.removeUpdates(this);
    } catch (Exception ignored) {
    }
    try {
      if (wake != null && wake.isHeld()) wake.release();
    } catch (Exception ignored) {
    }
    lm = null;
    super.onDestroy();
  }

  @Override
  public void onLocationChanged(Location location) {
    // Un fix réseau arrivé moins de 30 s après le dernier fix GPS est ignoré.
    if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
      lastGps = location;
    } else if (lastGps != null
        && location.getTime() - lastGps.getTime() < 30_000L) {
      return;
    }
    // GPS fixes always reach this line.
    SpeedLocationPlugin.emit(location);
  }

  @Override
  public void onProviderDisabled(String provider) {
  }

  @Override
  public void onProviderEnabled(String provider) {
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }

}
