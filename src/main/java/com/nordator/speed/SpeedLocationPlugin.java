package com.nordator.speed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Canal SpeedLocation entre la page et le natif : suivi de position (LocationService), état du
 * chauffeur (préférences "speed_driver" lues par CallWatchService et RushWorker) et alerte de
 * nouvelle course.
 */
@CapacitorPlugin(name = "SpeedLocation")
public class SpeedLocationPlugin extends Plugin {

  /** The loaded plugin, to which LocationService hands each fix; null while none is loaded. */
  private static volatile SpeedLocationPlugin loaded;

  @Override
  public void load() {
    loaded = this;
  }

  @Override
  protected void handleOnDestroy() {
    if (loaded == this) loaded = null;
  }

  @PluginMethod
  public void start(PluginCall call) {
    Intent i = new Intent(getContext(), LocationService.class)
        .putExtra("title", call.getString("title"))
        .putExtra("text", call.getString("text"))
        .putExtra("interval", call.getInt("interval", 5000))
        .putExtra("distance", call.getInt("distance", 10));
    getContext().startForegroundService(i);
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    getContext().stopService(new Intent(getContext(), LocationService.class));
    call.resolve();
  }

  @PluginMethod
  public void isRunning(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("running", LocationService.running);
    call.resolve(ret);
  }

  /** Stores each value given (uid, active, online, standby, lang), then starts or stops the watch. */
  @PluginMethod
  public void setDriver(PluginCall call) {
    SharedPreferences.Editor e = getContext()
        .getSharedPreferences(RushWorker.PREFS, Context.MODE_PRIVATE).edit();
    for (String key : new String[]{"active", "online", "standby"}) {
      if (call.hasOption(key)) e.putBoolean(key, call.getBoolean(key, false));
    }
    for (String key : new String[]{"uid", "lang"}) {
      if (call.hasOption(key)) e.putString(key, call.getString(key));
    }
    e.apply();
    CallWatchService.sync(getContext());
    call.resolve();
  }

  /** Nouvelle course : alerte 7001 avec le titre et le texte de la page. */
  @PluginMethod
  public void rideAlert(PluginCall call) {
    Alerts.show(getContext(), 7001, call.getString("title", ""), call.getString("body", ""));
    call.resolve();
  }

  static void emit(Location location) {
    SpeedLocationPlugin plugin = loaded;
    if (plugin == null) return;
    JSObject fix = new JSObject();
    fix.put("latitude", location.getLatitude());
    fix.put("longitude", location.getLongitude());
    fix.put("accuracy", location.getAccuracy());
    fix.put("speed", location.getSpeed());
    fix.put("bearing", location.getBearing());
    fix.put("altitude", location.getAltitude());
    fix.put("time", location.getTime());
    fix.put("provider", location.getProvider());
    plugin.notifyListeners("location", fix);
  }
}
