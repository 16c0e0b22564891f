/*
 * Shows the store website in one WebView under a fixed title, a three-button bar and a status
 * line, and uses NavigationPolicy to keep the WebView on the store's https hosts. User-tapped
 * links that leave the store, and the first real URL of a popup the page opens, go to
 * openExternal, which hands only https addresses to another app. The status line reports loading,
 * errors and hand-offs. The popups list is shared by the chrome client and onDestroy, so temporary
 * WebViews are destroyed either after they forward a URL or when the activity ends.
 */
package com.valmerex.customer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MainActivity extends Activity {
    private static final String SITE = "https://www.cornergrill.example/";
    private WebView web;
    /**
     * Temporary popup WebViews that are still alive; each removes itself after forwarding, and
     * onDestroy destroys whatever remains.
     */
    private final ArrayList<WebView> popups = new ArrayList<>();
    private TextView status;

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.WHITE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.WHITE);
        // Pads the root by the system window insets so the title and WebView stay clear of the
        // status and navigation bars, then consumes the insets so child views are not padded
        // again.
        root.setOnApplyWindowInsetsListener((v,i) -> { v.setPadding(i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(), i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom()); return i.consumeSystemWindowInsets(); });
        TextView title = new TextView(this); title.setText("CORNER GRILL"); title.setTextSize(21); title.setTextColor(Color.WHITE); title.setBackgroundColor(Color.BLACK); title.setTypeface(null, Typeface.BOLD); title.setPadding(dp(16), dp(12), dp(16), dp(12)); root.addView(title);
        LinearLayout bar = new LinearLayout(this); String[] labels = {"Menu","Keranjang","Muat ulang"};
        // The captured index fixes each button's action: 0 loads the home address, 2 reloads, and
        // 1 runs a script that clicks the page's cart-opening element, but only while a store URL
        // is shown. The script yields the string true only if the element was found; any other
        // result makes the status line ask the user to wait or reload.
        for(int i=0;i<labels.length;i++){ Button b=new Button(this); b.setText(labels[i]); b.setAllCaps(false); b.setTextSize(14); b.setTextColor(Color.WHITE); b.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(19,123,67))); bar.addView(b,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); final int action=i; b.setOnClickListener(v->{ if(action==0){ web.loadUrl(SITE);} else if(action==2){ web.reload(); } else if(NavigationPolicy.isStore(web.getUrl())){ web.evaluateJavascript("(function(){var b=document.querySelector('.open-cart');if(b){b.click();return true;}return false;})()", r->{ if(!"true".equals(r)) status.setText("Menu belum siap. Tunggu sebentar atau tekan Muat ulang."); }); } }); }
        root.addView(bar); status = new TextView(this); status.setText("Memuat menu..."); status.setTextSize(13); status.setTextColor(Color.rgb(60,70,60)); status.setPadding(dp(12),dp(4),dp(12),dp(4)); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); root.addView(status); web = new WebView(this); secure(web); web.setWebViewClient(new WebViewClient(){
            // Store URLs load in place by returning false. Every other URL is blocked here; it
            // reaches openExternal only for a main-frame navigation with a user gesture from a
            // store page, so subframe and script-driven redirects are dropped silently.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){ String u=r.getUrl().toString(); if(NavigationPolicy.isStore(u)) return false; if(r.isForMainFrame()&&NavigationPolicy.isStore(v.getUrl())&&r.hasGesture()) openExternal(u); return true; }
            // Set by a main-frame error and cleared by the next finished load, so the error stays
            // on the status line.
            private boolean failed;
            // Flushes cookies to storage after every finished load; only store pages that loaded
            // without a main-frame error reset the status hint.
            @Override public void onPageFinished(WebView v,String u){CookieManager.getInstance().flush(); if(NavigationPolicy.isStore(u)&&!failed) status.setText("Pilih menu, lalu kirim pesanan melalui WhatsApp toko."); failed=false;}
            // Only main-frame failures change the status, so a failed image or script leaves the
            // current message alone.
            @Override public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e){if(r.isForMainFrame()){failed=true;status.setText("Menu belum dapat dimuat. Periksa internet, lalu tekan Muat ulang.");}}
        });
        // A popup only forwards its first real URL (to the store view or an external app), then is destroyed.
        web.setWebChromeClient(new WebChromeClient(){@Override public boolean onCreateWindow(WebView v,boolean d,boolean gesture,Message m){if(!gesture||!NavigationPolicy.isStore(v.getUrl()))return false;WebView temp=new WebView(MainActivity.this);secure(temp);popups.add(temp);temp.setWebViewClient(new WebViewClient(){private boolean handled;private boolean handle(String u){if("about:blank".equals(u))return false;if(!handled){handled=true;if(NavigationPolicy.isStore(u))web.loadUrl(u);else openExternal(u);web.post(()->{temp.stopLoading();temp.destroy();popups.remove(temp);});}return true;}@Override public boolean shouldOverrideUrlLoading(WebView x,WebResourceRequest r){return handle(r.getUrl().toString());}@Override public void onPageStarted(WebView x,String u,Bitmap i){handle(u);}});((WebView.WebViewTransport)m.obj).setWebView(temp);m.sendToTarget();return true;}});
        // On recreation, restores the WebView history saved by onSaveInstanceState; if nothing was
        // saved or restoreState returns null, the home page loads fresh.
        root.addView(web,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); setContentView(root); CookieManager.getInstance().setAcceptCookie(true); Bundle saved=s==null?null:s.getBundle("store_web"); if(saved==null||web.restoreState(saved)==null) web.loadUrl(SITE);
    }
    /**
     * Converts dp to pixels, e.g. 16 dp at density 2.75 gives round(44.0) = 44 px.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}    
    /**
     * Used for the main view and every popup. Multiple windows are enabled so onCreateWindow is
     * called, but scripts cannot open windows without a user gesture; file and content URLs, http
     * content on https pages and third-party cookies are all refused.
     */
    private void secure(WebView w){WebSettings ws=w.getSettings();ws.setJavaScriptEnabled(true);ws.setDomStorageEnabled(true);ws.setAllowFileAccess(false);ws.setAllowContentAccess(false);ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);ws.setSafeBrowsingEnabled(true);ws.setSupportMultipleWindows(true);ws.setJavaScriptCanOpenWindowsAutomatically(false);CookieManager.getInstance().setAcceptThirdPartyCookies(w,false);}
    /**
     * URLs that fail externalHttps only get a status message. Otherwise an ACTION_VIEW intent
     * starts, and the WhatsApp notice is set only after startActivity returns; if no app can
     * handle the link, a dialog asks the user to install one.
     */
    private void openExternal(String u){if(!NavigationPolicy.externalHttps(u)){status.setText("Tautan ini tidak didukung. Gunakan tombol WhatsApp di website toko.");return;}try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(u)));if(NavigationPolicy.whatsapp(u))status.setText("Lanjutkan dan kirim pesan di WhatsApp. Pesanan belum dikirim oleh aplikasi.");}catch(ActivityNotFoundException e){new AlertDialog.Builder(this).setTitle("Aplikasi belum tersedia").setMessage("Pasang WhatsApp atau browser untuk melanjutkan tautan pesanan.").setPositiveButton("Tutup",null).show();}}
    // Back first closes an open cart overlay on the store page.
    @Override public void onBackPressed(){if(NavigationPolicy.isStore(web.getUrl())){web.evaluateJavascript("(function(){var b=document.querySelector('.cart-overlay .cart-close');if(b){b.click();return true;}return false;})()",r->{if(!"true".equals(r))backOrExit();});}else backOrExit();}
    /**
     * Walks back through WebView history before letting the activity finish.
     */
    private void backOrExit(){if(web.canGoBack())web.goBack();else super.onBackPressed();}
    /**
     * Nests the WebView state under the key that onCreate reads back.
     */
    @Override protected void onSaveInstanceState(Bundle o){super.onSaveInstanceState(o);Bundle b=new Bundle();web.saveState(b);o.putBundle("store_web",b);}    
    /**
     * Flushes cookies before pausing the WebView, so cookies set on the last page are written
     * before the activity leaves the foreground.
     */
    @Override protected void onPause(){CookieManager.getInstance().flush();web.onPause();super.onPause();}
    @Override protected void onResume(){super.onResume();if(web!=null)web.onResume();}
    /**
     * Destroys popups that never forwarded a URL, then the main WebView, before the superclass
     * call.
     */
    @Override protected void onDestroy(){for(WebView p:new ArrayList<>(popups)){p.stopLoading();p.destroy();}web.stopLoading();web.destroy();super.onDestroy();}
}
