package com.nordator.speed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Poussé vers chauffeurs inactifs quand l'admin déclenche l'heure de pointe OU qu'un client appelle.
 * On ne prévient que si le signal est récent (<30 min) ET
 * nouveau (plus récent que le dernier signal déjà affiché) -> pas de spam permanent.
 * Si un client appelle, /calls/<UID> reçoit un champ "at" et on prévient le chauffeur direct.
 *
 * Détection d'un nouveau signal par comparaison de timestamp (et non simple bascule par état) :
 * si le doc reste déclenché plusieurs heures, un nouveau clic admin (at différent) re-notifie.
 *
 * On s'abstient simplement d'afficher quand le chauffeur est en ligne (l'alerte serait sans objet).
 */
public class RushWorker extends Worker {

    static final String PREFS = "speed_driver";
    static final String URL_RUSH =
            "https://firestore.googleapis.com/v1/projects/YOUR_PROJECT_ID/databases/(default)/documents/rush/now";

    public RushWorker(@NonNull Context c, @NonNull WorkerParameters p) { super(c, p); }

    /** Un client attend : si le doc appels de notre ID contient un "at" récent et nouveau -> notification. */
    public static void checkCall(Context c, SharedPreferences prefs) {
        String uid = prefs.getString("uid", "");
        // Only 6 to 64 characters from [A-Za-z0-9_-] are accepted, so the UID can be appended to
        // the URL path without encoding.
        if (uid.isEmpty()
                || !uid.matches("[A-Za-z0-9_-]{6,64}")) return; // doc Firestore = UID chauffeur exact
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(
                    "https://firestore.googleapis.com/v1/projects/YOUR_PROJECT_ID/databases/(default)/documents/calls/"
                    + uid).openConnection();
            conn.setConnectTimeout(15000); conn.setReadTimeout(15000);
            if (conn.getResponseCode() != 200) return;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String l; while ((l = r.readLine()) != null) sb.append(l);
            }
            JSONObject f = new JSONObject(sb.toString()).optJSONObject("fields");
            if (f == null || f.optJSONObject("at") == null) return; // pas d'appel en attente
            JSONObject at = f.getJSONObject("at");
            // The Firestore REST API sends integerValue as a string and doubleValue as a number.
            // If neither is present, start is 0, which is older than 30 minutes, so the call is
            // dropped as stale.
            long start = at.has("integerValue") ? Long.parseLong(at.getString("integerValue"))
                                                : (long) at.optDouble("doubleValue", 0);
            // 30 min = 30 × 60 × 1000 = 1,800,000 ms.
            if (System.currentTimeMillis() - start > 30L * 60 * 1000) return; // appel périmé
            // Uses its own key, lastCall, separate from the rush key "last". An equal timestamp
            // counts as already notified.
            if (start <= prefs.getLong("lastCall", 0L)) return; // déjà prévenu
            // The timestamp is stored before the alert is shown, so an exception inside show
            // cannot cause a repeat alert for the same call.
            prefs.edit().putLong("lastCall", start).apply();
            // Any value other than "fr" or "en", including a missing one, gets the Arabic text.
            String lang = prefs.getString("lang", "ar");
            Alerts.show(c, 7003,
                    "fr".equals(lang) ? "Une commande vous attend"
                    : "en".equals(lang) ? "An order is waiting for you" : "طلب بانتظارك",
                    "fr".equals(lang) ? "Il y a beaucoup de demandes : ouvrez Speed et passez en ligne pour l'accepter."
                    : "en".equals(lang) ? "Demand is high: open Speed and go online to accept it."
                    : "الطلبات كثيرة: افتح Speed وابدأ العمل لقبول الطلب.");
        } catch (Exception e) { /* silencieux */ } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** OTA en arrière-plan : télécharge version.json ; si > versionCode installé et pas encore
     *  notifié -> notification « Mettre à jour Speed ». */
    public static void checkUpdate(Context c, SharedPreferences prefs) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL("https://updates.example/apk/version.json"
                    + "?t=" + System.currentTimeMillis()).openConnection();
            conn.setConnectTimeout(15000); conn.setReadTimeout(15000); conn.setUseCaches(false);
            if (conn.getResponseCode() != 200) return;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String l; while ((l = r.readLine()) != null) sb.append(l);
            }
            // A missing "v" gives 0, which is never above an installed versionCode.
            long remote = new JSONObject(sb.toString()).optLong("v", 0);
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // getLongVersionCode exists only from API 28; older devices report the int
            // versionCode.
            long local = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
            if (remote <= local) return;
            // updNotified holds the highest version already announced, so each newer release is
            // announced once.
            if (remote <= prefs.getLong("updNotified", 0L)) return; // déjà notifié
            prefs.edit().putLong("updNotified", remote).apply();
            String lang = prefs.getString("lang", "ar");
            Alerts.show(c, 7004,
                    "fr".equals(lang) ? "Mise à jour de Speed disponible"
                    : "en".equals(lang) ? "Speed update available" : "تحديث جديد لتطبيق Speed",
                    "fr".equals(lang) ? "Ouvrez l'appli et touchez « Mettre à jour » : pas besoin de la désinstaller."
                    : "en".equals(lang) ? "Open the app and tap “Update”: no need to uninstall."
                    : "افتح التطبيق واضغط «تحديث»: لا حاجة لحذفه.");
        } catch (Exception e) { /* silencieux */ }
        finally { if (conn != null) conn.disconnect(); }
    }

    @NonNull @Override public Result doWork() {
        Context c = getApplicationContext();
        SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // This runs before the active/online gate, so update alerts reach drivers who are online
        // or inactive too.
        checkUpdate(c, prefs); // OTA indépendante de l'état du chauffeur
        if (!prefs.getBoolean("active", false)       // chauffeur non actif -> rien à prévenir
         || prefs.getBoolean("online", false)) return Result.success(); // déjà en ligne
        // Uses id 7003, while rush uses 7002 and update uses 7004. Both checks run in the same
        // pass.
        checkCall(c, prefs);                          // appel client : prioritaire
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(URL_RUSH).openConnection();
            conn.setConnectTimeout(15000); conn.setReadTimeout(15000);
            if (conn.getResponseCode() != 200) return Result.success();
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String l; while ((l = r.readLine()) != null) sb.append(l);
            }
            JSONObject f = new JSONObject(sb.toString()).optJSONObject("fields");
            if (f == null || f.optJSONObject("at") == null) return Result.success(); // pas encore déclenché
            JSONObject at = f.getJSONObject("at");
            // Same encoding rule as in checkCall: integerValue is a string.
            long start = at.has("integerValue") ? Long.parseLong(at.getString("integerValue"))
                                               : (long) at.optDouble("doubleValue", 0);
            if (System.currentTimeMillis() - start > 30L * 60 * 1000) return Result.success(); // signal périmé (>30 min)
            if (start <= prefs.getLong("last", 0L)) return Result.success(); // déjà prévenu pour ce signal
            prefs.edit().putLong("last", start).apply();                     // signal neuf -> mémorise
            String lang = prefs.getString("lang", "ar");
            Alerts.show(c, 7002,
                    "fr".equals(lang) ? "Heure de pointe à Soueïda" : "en".equals(lang) ? "Rush hour in Sweida" : "وقت الذروة في السويداء",
                    "fr".equals(lang) ? "Des clients attendent un chauffeur. Passez en ligne pour gagner plus."
                    : "en".equals(lang) ? "Clients are waiting for a driver. Go online to earn more."
                    : "زبائن ينتظرون سائقاً. اتصل الآن لتربح أكثر.");
            return Result.success();
        } catch (Exception e) {
            // Returning success on every error stops WorkManager from applying retry backoff. The
            // next scheduled run tries again.
            return Result.success(); // ne jamais faire tomber le Worker
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
