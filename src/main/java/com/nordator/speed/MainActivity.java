package com.nordator.speed;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import com.getcapacitor.BridgeActivity;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(SpeedLocationPlugin.class);
    super.onCreate(savedInstanceState);
    // Affichage bord à bord : barres du système transparentes, c'est
    // l'interface qui dessine dessous.
    EdgeToEdge.enable(this);
    WebSettings s = getBridge().getWebView().getSettings();
    // Pas de zoom, et lecture des médias sans geste de l'utilisateur.
    s.setSupportZoom(false);
    s.setBuiltInZoomControls(false);
    s.setDisplayZoomControls(false);
    // A value of 100 keeps page text at its set size, whatever the system font scale.
    s.setTextZoom(100);
    s.setMediaPlaybackRequiresUserGesture(false);
    // Pas d'étirement élastique au bout des pages ni de barres de
    // défilement qui s'invitent par-dessus.
    WebView wv = getBridge().getWebView();
    wv.setOverScrollMode(View.OVER_SCROLL_NEVER);
    wv.setHorizontalScrollBarEnabled(false);
    wv.setVerticalScrollBarEnabled(false);
    wv.setHapticFeedbackEnabled(false);

    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        WebView wv = MainActivity.this.getBridge().getWebView();
        if (wv != null && wv.canGoBack()) {
          wv.goBack();
        } else {
          // With no WebView history left, the callback disables itself and dispatches back again
          // so the next handler runs, then enables itself again for when the app comes back.
          setEnabled(false);
          MainActivity.this.getOnBackPressedDispatcher().onBackPressed();
          setEnabled(true);
        }
      }
    });
    // Heures de pointe et mises à jour : toutes les 15 min (la période la plus courte de
    // WorkManager) ; un travail déjà planifié est gardé.
    WorkManager.getInstance(this).enqueueUniquePeriodicWork("rush", ExistingPeriodicWorkPolicy.KEEP,
        new PeriodicWorkRequest.Builder(RushWorker.class, 15, TimeUnit.MINUTES).build());
  }
}
