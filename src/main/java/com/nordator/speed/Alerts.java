package com.nordator.speed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Alertes locales (barre de notifications + vibreur).
 * Les id 7001 et 7003 (nouvelles courses) ont leur propre canal, avec son et
 * vibreur spécifiques ; les autres alertes (heures de pointe, mises à jour)
 * partagent le canal "speed_alerts".
 */
final class Alerts {

  static final String CHANNEL = "speed_alerts";
  static final String RIDES = "speed_rides";

  public Alerts() {}

  public static void show(Context ctx, int id, String title, String body) {
    // Only ids 7001 and 7003 count as rides; every other id goes to the shared channel.
    boolean isRide = id == 7001 || id == 7003;
    // Les nouvelles courses ont leur propre canal (son + vibreur spécifiques).
    final String channel = isRide ? RIDES : CHANNEL;
    // Son brut de l'appli, utilisé pour le canal et pour la notification.
    final Uri rideSound = Uri.parse("android.resource://"
        + ctx.getPackageName() + "/" + R.raw.speed_ride);
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    // A channel is created only when absent, and its sound, vibration and importance are fixed
    // once created, so edits here do not reach devices that already have the channel.
    if (nm != null && nm.getNotificationChannel(channel) == null) {
      NotificationChannel ch = new NotificationChannel(channel,
          isRide ? "Nouvelles courses" : "Heures de pointe et mises à jour",
          NotificationManager.IMPORTANCE_HIGH);
      ch.enableVibration(true);
      // This waits 0 ms, then gives three 400 ms pulses with 150 ms pauses between them, 1500 ms
      // in all. It must match the pattern set by setVibrate below.
      ch.setVibrationPattern(new long[]{0, 400, 150, 400, 150, 400});
      if (isRide) {
        ch.setSound(rideSound, new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build());
      }
      nm.createNotificationChannel(ch);
    }

    Intent open = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    if (open == null) open = new Intent(ctx, MainActivity.class);
    // SINGLE_TOP pour ne pas empiler une nouvelle instance quand l'appli
    // est déjà au premier plan.
    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The request code is the alert id, so each id gets its own PendingIntent. A repeat with the
    // same id replaces the earlier one.
    PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channel);
    // Icon, defaults, sound and vibration go to the builder's own notification through its setters.
    b.setSmallIcon(ctx.getApplicationInfo().icon);
    b.setContentTitle(title);
    b.setContentText(body);
    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
    style.bigText(body);
    b.setStyle(style);
    b.setPriority(NotificationCompat.PRIORITY_HIGH);
    b.setCategory("msg");
    // Les courses portent leur propre son et vibreur ; les autres alertes
    // prennent tous les réglages par défaut.
    b.setDefaults(isRide ? Notification.DEFAULT_LIGHTS : Notification.DEFAULT_ALL);
    // DEFAULT_LIGHTS, in both, also sets FLAG_SHOW_LIGHTS.
    b.setAutoCancel(true);
    b.setContentIntent(pi);
    if (isRide) {
      // Son spécifique aux commandes + vibreur, aussi pour les versions anciennes.
      b.setSound(rideSound);
      // setSound also gives STREAM_DEFAULT, with the usage NOTIFICATION and the content type
      // SONIFICATION.
      b.setVibrate(new long[]{0, 400, 150, 400, 150, 400});
    }
    // If posting fails on permission, the alert is dropped with no retry.
    try {
      NotificationManagerCompat.from(ctx).notify(id, b.build());
    } catch (SecurityException ignored) {
      // Permission de notification non accordée : on ignore (l'app reste muette).
    }
  }
}
