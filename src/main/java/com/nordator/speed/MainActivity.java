package com.nordator.speed;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import unnamed.jq;
import unnamed.mb;
import unnamed.qd;
import unnamed.rd;
import unnamed.s6;
import unnamed.sd;
import unnamed.sw;
import unnamed.td;
import unnamed.ud;
import unnamed.vd;
import unnamed.wd;
import unnamed.xd;

public class MainActivity extends s6 {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(SpeedLocationPlugin.class);
    super.onCreate(savedInstanceState);
    // Affichage bord à bord : barres du système transparentes, c'est
    // l'interface qui dessine dessous.
    sw statusStyle = new sw(0, 0, new mb((byte) 2));
    sw navigationStyle = new sw(sd.a, sd.b, new mb((byte) 2));
    View decorView = getWindow().getDecorView();
    td impl = sd.c;
    // The choice by SDK level is made once per process and reused after that.
    if (impl == null) {
      int sdk = Build.VERSION.SDK_INT;
      if (sdk >= 35) {
        impl = new xd();
      } else if (sdk >= 30) {
        impl = new wd();
      } else if (sdk >= 29) {
        impl = new vd();
      } else if (sdk >= 28) {
        impl = new ud();
      } else {
        impl = new td();
      }
      sd.c = impl;
    }
    qd apply = new qd(impl, statusStyle, navigationStyle, this, decorView, (byte) 0);
    // Vue marqueur ajoutée une seule fois au décor.
    ViewGroup group = (ViewGroup) decorView;
    // The marker is recognised by the type of its tag, and it is tagged with impl below. This
    // keeps it from being added twice to the same decor.
    boolean present = false;
    for (int i = 0; i < group.getChildCount(); i++) {
      if (group.getChildAt(i).getTag() instanceof td) {
        present = true;
        break;
      }
    }
    if (!present) {
      View marker = new rd(apply, group.getContext());
      marker.setTag(impl);
      // GONE together with willNotDraw means the marker takes no space and draws nothing.
      marker.setVisibility(View.GONE);
      marker.setWillNotDraw(true);
      group.addView(marker);
    }
    apply.run();
    Window w = getWindow();
    impl.a(w);
    WebSettings s = getBridge().k.getSettings();
    // Pas de zoom, et lecture des médias sans geste de l'utilisateur.
    s.setSupportZoom(false);
    s.setBuiltInZoomControls(false);
    s.setDisplayZoomControls(false);
    // A value of 100 keeps page text at its set size, whatever the system font scale.
    s.setTextZoom(100);
    s.setMediaPlaybackRequiresUserGesture(false);
    // Pas d'étirement élastique au bout des pages ni de barres de
    // défilement qui s'invitent par-dessus.
    WebView wv = getBridge().k;
    wv.setOverScrollMode(View.OVER_SCROLL_NEVER);
    wv.setHorizontalScrollBarEnabled(false);
    wv.setVerticalScrollBarEnabled(false);
    wv.setHapticFeedbackEnabled(false);

    getOnBackPressedDispatcher().a(this, new jq(true) {
      @Override public void handleOnBackPressed() {
        WebView wv = MainActivity.this.getBridge().k;
        if (wv != null && wv.canGoBack()) {
          wv.goBack();
        } else {
          // With no WebView history left, the callback disables itself and dispatches back again
          // so the next handler runs. It stays disabled after that.
          setEnabled(false);
          MainActivity.this.getOnBackPressedDispatcher().b().a();
        }
      }
    });
  }
}
