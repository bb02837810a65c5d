/*
 * Hosts the app's web pages in one full-screen WebView and connects them to Android: navigation
 * filtering, window insets, runtime permissions, file picking, fullscreen video, back handling and
 * lifecycle. Page loads pass through the WebViewClient, which checks URLs with
 * OriginPolicy.trusted and rewrites them with PremiumRoutes.canonical. Each page start increments
 * a navigation generation, and the loading banner, its 20-second timeout and readiness polling all
 * compare against it, so callbacks from an earlier load do nothing. Camera, microphone, location
 * and file requests from the page are kept in fields, bound to the page URL at request time, and
 * answered only while resumed; any new navigation cancels them.
 */
package com.evtazo.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class MainActivity extends Activity {
    /**
     * Fallback start page, used by initialUrl and the home button, and the initial value of
     * retryUrl.
     */
    private static final String HOME = "https://voiceapp.example/welcome";
    /**
     * Request codes that route results: MEDIA_PERMISSION and LOCATION_PERMISSION in
     * onRequestPermissionsResult, PICK_FILE in onActivityResult.
     */
    private static final int MEDIA_PERMISSION = 10;
    private static final int PICK_FILE = 11;
    private WebView web;
    private FrameLayout root; private View fullscreen; private WebChromeClient.CustomViewCallback fullscreenCallback;
    /**
     * picker and pendingPermission hold web callbacks still waiting for an answer; each is set to
     * null once answered, so a later cancel call cannot answer it a second time.
     */
    private ValueCallback<Uri[]> picker; private PermissionRequest pendingPermission; private BlobExport exports; private String retryUrl = HOME;
    private ProgressBar progress; private LinearLayout error; private TextView transition; private final android.os.Handler transitionHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * pickerPage, permissionPage and locationPage record the WebView URL when a request is made;
     * the result is delivered only if the WebView is still on that URL.
     */
    private int navigationGeneration; private String pickerPage, permissionPage; private GeolocationPermissions.Callback locationCallback; private String locationOrigin, locationPage; private NativeVoice voice;
    private static final int LOCATION_PERMISSION = 72;
    private ScreenBridge screenBridge;
    /**
     * resumed is true from onResume to onPause. The three *Ready flags record permission results
     * that arrived while paused, so onResume can apply them.
     */
    private boolean resumed, permissionResultReady, locationResultReady, navigationFailed, voicePermissionReady;

    /**
     * Starts a new generation and shows the banner. After 20000 ms the posted check shows the
     * error layer only if no later page has started and the banner is still up. Example:
     * generation 3 starts, a new page starts 5 s later and makes it 4, so the first timer finds 3
     * != 4 and does nothing.
     */
    private void beginTransition(){ navigationGeneration++; navigationFailed=false; transition.setVisibility(View.VISIBLE); final int g=navigationGeneration; transitionHandler.postDelayed(()->{if(g==navigationGeneration&&transition.getVisibility()==View.VISIBLE)showError();},20000); }
    /**
     * Checks document.readyState every 150 ms, up to 40 retries (about 6 s), and then continues
     * even if not ready. The script result comes back as a JSON string, hence the comparison with
     * "true". The banner is hidden only after the WebView reports that the current visual state
     * has been drawn, and only if this generation is still current and has not failed.
     */
    private void revealWhenReady(final int g,final int attempt){ if(g!=navigationGeneration||navigationFailed)return; web.evaluateJavascript("document.readyState!=='loading' && !!document.body",v->{ if(g!=navigationGeneration||navigationFailed)return; if(!"true".equals(v)&&attempt<40){transitionHandler.postDelayed(()->revealWhenReady(g,attempt+1),150);return;} web.postVisualStateCallback(g,new WebView.VisualStateCallback(){public void onComplete(long p){ if(g==navigationGeneration&&!navigationFailed)transition.setVisibility(View.GONE); }}); }); }

    @Override public void onCreate(Bundle b){
        super.onCreate(b);
        // Lays content out edge to edge, including into short-edge display cutouts on API 28 and
        // above.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)getWindow().setDecorFitsSystemWindows(false);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){android.view.WindowManager.LayoutParams p=getWindow().getAttributes(); p.layoutInDisplayCutoutMode=android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES; getWindow().setAttributes(p);} root=new FrameLayout(this); root.setBackgroundColor(Color.rgb(33,25,35));
        root.setOnApplyWindowInsetsListener((view,insets)->{
            // On API 30 and above, padding covers only the cutout and the keyboard, so content
            // extends under the hidden system bars but moves up above the IME.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){android.graphics.Insets i=insets.getInsets(WindowInsets.Type.displayCutout()|WindowInsets.Type.ime()); view.setPadding(i.left,i.top,i.right,i.bottom);}
            else{int top=insets.getSystemWindowInsetTop(),left=insets.getSystemWindowInsetLeft(),right=insets.getSystemWindowInsetRight(),bottom=insets.getSystemWindowInsetBottom(); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P&&insets.getDisplayCutout()!=null){DisplayCutout c=insets.getDisplayCutout();top=Math.max(top,c.getSafeInsetTop());left=Math.max(left,c.getSafeInsetLeft());right=Math.max(right,c.getSafeInsetRight());bottom=Math.max(bottom,c.getSafeInsetBottom());}view.setPadding(left,top,right,bottom);} 
            // Consumes the insets so child views do not apply them again on top of the root
            // padding.
            return Build.VERSION.SDK_INT>=Build.VERSION_CODES.R?WindowInsets.CONSUMED:insets.consumeSystemWindowInsets();
        });
        // Bridges are attached before any URL loads. On Android 13 and above the notification
        // permission is requested at most once: the flag is saved before the request, so a denial
        // or a dismissed dialog does not prompt again on a later launch. Result code 73 is handled
        // in onRequestPermissionsResult.
        web=new WebView(this); voice=new NativeVoice(this,web); CallRegistration.attach(web); NotificationSettings.attach(this,web); CallPresentation.attach(web); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED&&!getPreferences(MODE_PRIVATE).getBoolean("askedCallNotifications",false)){getPreferences(MODE_PRIVATE).edit().putBoolean("askedCallNotifications",true).apply();requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},73);} exports=new BlobExport(this,web); screenBridge=new ScreenBridge(this,web); web.setBackgroundColor(Color.rgb(33,25,35)); root.addView(web,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        // Thin 6-pixel load progress bar at the top edge, updated from onProgressChanged.
        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); root.addView(progress,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,6,Gravity.TOP));
        // Native error layer shown when a main-frame load fails, with retry and home buttons.
        error=new LinearLayout(this); error.setOrientation(LinearLayout.VERTICAL); error.setGravity(Gravity.CENTER); error.setPadding(40,40,40,40); error.setBackgroundColor(Color.rgb(33,25,35));
        TextView message=new TextView(this); message.setText("LUMORA’ya bağlanılamadı\nİnternet bağlantını kontrol edip tekrar dene."); message.setTextColor(Color.WHITE); message.setTextSize(20); message.setGravity(Gravity.CENTER);
        // Reloads the last trusted main-frame URL that onPageStarted recorded.
        Button retry=new Button(this); retry.setText("Tekrar dene"); retry.setOnClickListener(v->{error.setVisibility(View.GONE); web.loadUrl(retryUrl);});
        Button home=new Button(this); home.setText("Başlangıca dön"); home.setOnClickListener(v->{error.setVisibility(View.GONE); web.loadUrl(HOME);});
        error.addView(message); error.addView(retry); error.addView(home); error.setVisibility(View.GONE); root.addView(error,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        // A 44 dp banner at the top. It is clickable so taps do not pass through to the page
        // during a load. Views added after the error layer would draw above it, so the error layer
        // is brought to the front again.
        transition=new TextView(this); transition.setText("LUMORA · Açılıyor…"); transition.setTextColor(Color.WHITE); transition.setTextSize(14); transition.setGravity(Gravity.CENTER); transition.setBackgroundColor(Color.rgb(33,25,35)); transition.setClickable(true); transition.setVisibility(View.GONE); root.addView(transition,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,Math.round(44f*getResources().getDisplayMetrics().density),Gravity.TOP)); error.bringToFront(); setContentView(root);
        // File access is off, but content access stays on because the picker returns content URIs.
        // Mixed content is blocked, media can play without a tap, and an app marker is appended to
        // the default user agent.
        WebSettings s=web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setGeolocationEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(true); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setMediaPlaybackRequiresUserGesture(false); s.setUseWideViewPort(true); s.setLoadWithOverviewMode(true); s.setSupportMultipleWindows(false); s.setUserAgentString(s.getUserAgentString()+" LumoraAndroid/0.31.0-menu");
        // Third-party cookies are refused and remote debugging of web contents is off.
        CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web,false); WebView.setWebContentsDebuggingEnabled(false);

        // Clear the WebView cache once whenever the app's version code changes.
        SharedPreferences build=getSharedPreferences("evtazo-build",MODE_PRIVATE);
        // The stored version defaults to -1, so the first launch always clears the cache. If the
        // package info lookup fails, nothing is cleared.
        try{int version=getPackageManager().getPackageInfo(getPackageName(),0).versionCode; if(build.getInt("version",-1)!=version){web.clearCache(true);build.edit().putInt("version",version).apply();}}catch(PackageManager.NameNotFoundException ignored){}

        web.setWebViewClient(new WebViewClient(){
            // Subframe loads are blocked (return true) unless trusted. For the main frame, blob
            // URLs go to the export helper and untrusted URLs are offered to other apps. A trusted
            // GET whose canonical form differs is reloaded in canonical form. Non-GET loads are
            // not rewritten, because loadUrl would turn them into a GET.
            @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){if(!r.isForMainFrame())return!OriginPolicy.trusted(r.getUrl().toString());if("blob".equals(r.getUrl().getScheme())){exports.start(r.getUrl().toString());return true;}if(!OriginPolicy.trusted(r.getUrl().toString())){openExternal(r.getUrl());return true;}String canonical=PremiumRoutes.canonical(r.getUrl().toString());if("GET".equals(r.getMethod())&&!canonical.equals(r.getUrl().toString())){v.loadUrl(canonical);return true;}return false;}
            // Each start resets the bridges, begins a new generation and cancels every pending
            // prompt, picker and export, so none can be answered for the new page. An untrusted
            // URL stops the load and shows the error layer without changing retryUrl.
            @Override public void onPageStarted(WebView v,String u,Bitmap f){ voice.reset(); CallPresentation.navigation(v); CallRegistration.navigation(v); NotificationSettings.navigation(v); if(screenBridge!=null)screenBridge.onNavigation(u); beginTransition(); root.requestApplyInsets(); cancelPermission();cancelPicker();cancelLocation();exports.cancel();if(!OriginPolicy.trusted(u)){v.stopLoading();showError();return;} retryUrl=u;error.setVisibility(View.GONE);progress.setVisibility(View.VISIBLE);}
            // Hooks are installed and the banner reveal starts only when the committed URL is the
            // one this load started with.
            @Override public void onPageCommitVisible(WebView v,String u){if(u.equals(retryUrl)&&OriginPolicy.trusted(u)){installNativeHooks(u); revealWhenReady(navigationGeneration,0);}}
            // A bare /together or /together/ path with no query is replaced in place by its
            // canonical URL. The early return keeps the progress bar and hooks waiting for the
            // replacing page. Otherwise hooks are installed again, since they may already have run
            // at commit, and the reveal waits for a URL that matches both the current page and the
            // started page.
            @Override public void onPageFinished(WebView v,String u){if(u.equals(v.getUrl())&&OriginPolicy.trusted(u)){Uri current=Uri.parse(u);if(("/together".equals(current.getPath())||"/together/".equals(current.getPath()))&&current.getQuery()==null){v.evaluateJavascript("location.replace("+ExportScripts.quote(PremiumRoutes.canonical(u))+")",null);return;}}progress.setVisibility(View.GONE);CallPresentation.foreground(web,resumed&&!navigationFailed);CookieManager.getInstance().flush(); installNativeHooks(u); root.requestApplyInsets(); if(u.equals(v.getUrl())&&u.equals(retryUrl))revealWhenReady(navigationGeneration,0);} 
            // Only main-frame failures show the error layer; failed subresources are left to the
            // page.
            @Override public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e){if(r.isForMainFrame())showError();}
            // Server errors (5xx) on the main frame show the error layer; 4xx responses stay
            // visible in the page.
            @Override public void onReceivedHttpError(WebView v,WebResourceRequest r,WebResourceResponse e){if(r.isForMainFrame()&&e.getStatusCode()>=500)showError();}
        });
        web.setWebChromeClient(new WebChromeClient(){
            @Override public void onGeolocationPermissionsShowPrompt(String origin,GeolocationPermissions.Callback callback){requestLocation(origin,callback);} 
            @Override public void onGeolocationPermissionsHidePrompt(){cancelLocation();}
            @Override public void onProgressChanged(WebView v,int p){progress.setProgress(p);}
            // Moves to the UI thread before touching activity state and the WebView.
            @Override public void onPermissionRequest(final PermissionRequest request){runOnUiThread(()->requestMedia(request));}
            // Drops the request when the WebView cancels it, so cancelPermission does not deny it
            // later.
            @Override public void onPermissionRequestCanceled(PermissionRequest request){if(pendingPermission==request)pendingPermission=null;}
            @Override public boolean onShowFileChooser(WebView v,ValueCallback<Uri[]> callback,FileChooserParams params){cancelPicker();if(!OriginPolicy.trusted(v.getUrl())||!resumed){callback.onReceiveValue(null);return true;}picker=callback;pickerPage=v.getUrl();Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);ArrayList<String> t=new ArrayList<>();for(String a:params.getAcceptTypes())if(a!=null)for(String x:a.split(",")){x=x.trim();if(x.contains("/")&&!t.contains(x))t.add(x);}i.setType(t.size()==1?t.get(0):"*/*");if(t.size()>1)i.putExtra(Intent.EXTRA_MIME_TYPES,t.toArray(new String[0]));i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,params.getMode()==FileChooserParams.MODE_OPEN_MULTIPLE);try{startActivityForResult(i,PICK_FILE);}catch(ActivityNotFoundException e){cancelPicker();toast("Dosya seçici bulunamadı.");}return true;}
            // Pressing back or tapping outside the dialog counts as staying on the page.
            @Override public boolean onJsBeforeUnload(WebView v,String u,String m,final JsResult r){new AlertDialog.Builder(MainActivity.this).setTitle("Bu sayfadan ayrıl?").setMessage("Kaydedilmemiş çalışman veya açık bir çekim olabilir.").setPositiveButton("Ayrıl",(d,w)->r.confirm()).setNegativeButton("Devam et",(d,w)->r.cancel()).setOnCancelListener(d->r.cancel()).show();return true;}
            // Only one fullscreen view is allowed; a second request is dismissed at once. The
            // WebView is hidden while the custom view covers the root.
            @Override public void onShowCustomView(View view,CustomViewCallback callback){if(fullscreen!=null){callback.onCustomViewHidden();return;}fullscreen=view;fullscreenCallback=callback;root.addView(view,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));web.setVisibility(View.GONE);}
            @Override public void onHideCustomView(){hideFullscreen();}
        });
        // Blob downloads go to the export helper. Other trusted URLs are offered to an external
        // app, and any remaining URL is ignored.
        web.setDownloadListener((u,ua,cd,mt,len)->{ if(u.startsWith("blob:"))exports.start(u); else if(OriginPolicy.trusted(u))openExternal(Uri.parse(u)); });
        // The launch intent is also passed to NotificationSettings.
        web.loadUrl(initialUrl(getIntent())); NotificationSettings.acceptIntent(getIntent());
    }

    /**
     * Only an ACTION_VIEW intent whose data URL is trusted is used, in canonical form; anything
     * else, including a missing intent or data, falls back to HOME.
     */
    private String initialUrl(Intent intent){String url=(intent!=null&&Intent.ACTION_VIEW.equals(intent.getAction()))?intent.getDataString():null;return url!=null&&OriginPolicy.trusted(url)?PremiumRoutes.canonical(url):HOME;}
    /**
     * Intents that NotificationSettings accepts go no further. Any other intent asks before
     * replacing the page, so a non-link intent still offers to load HOME.
     */
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);if(NotificationSettings.acceptIntent(intent))return;String url=initialUrl(intent);new AlertDialog.Builder(this).setMessage("Bağlantı açılsın mı? Açık çalışmanı önce kaydet.").setPositiveButton("Aç",(d,w)->web.loadUrl(url)).setNegativeButton("Vazgeç",null).show();}

    /**
     * Sets a page global and dispatches a visibility event. When hiding, it also pauses every
     * video and audio element. Untrusted pages get no script.
     */
    private void nativeVisibility(boolean visible){if(web!=null&&OriginPolicy.trusted(web.getUrl()))web.evaluateJavascript("window.__wvNativeBackground="+(!visible)+";window.dispatchEvent(new CustomEvent('evtazo:native-visibility',{detail:{visible:"+visible+"}}));"+(!visible?"document.querySelectorAll('video,audio').forEach(v=>v.pause());":""),null);}

    /**
     * Cancels any earlier prompt, then denies if the origin or page is untrusted or the activity
     * is paused. Either location permission is enough. Both are requested so the user can grant
     * only approximate location.
     */
    private void requestLocation(String origin,GeolocationPermissions.Callback callback){cancelLocation();if(!OriginPolicy.trusted(origin)||!OriginPolicy.trusted(web.getUrl())||!resumed){callback.invoke(origin,false,false);return;}locationCallback=callback;locationOrigin=origin;locationPage=web.getUrl();boolean fine=checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED;boolean coarse=checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED;if(fine||coarse)finishLocation(); else requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},LOCATION_PERMISSION);}    
    /**
     * Checks the permission again at result time and allows only if the page is unchanged and
     * trusted. The fields are cleared before invoke, and retain is false, so the WebView does not
     * remember the decision.
     */
    private void finishLocation(){if(locationCallback==null)return;locationResultReady=false;boolean granted=checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED||checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED;GeolocationPermissions.Callback c=locationCallback;String o=locationOrigin;boolean allow=granted&&resumed&&OriginPolicy.trusted(web.getUrl())&&web.getUrl().equals(locationPage);locationCallback=null;locationOrigin=null;locationPage=null;c.invoke(o,allow,false);} 
    private void cancelLocation(){locationResultReady=false;GeolocationPermissions.Callback c=locationCallback;if(c!=null){c.invoke(locationOrigin,false,false);locationCallback=null;locationOrigin=null;locationPage=null;}}

    /**
     * Only camera and microphone resources are mapped. Any other resource denies the whole
     * request, because pendingPermission is already set when cancelPermission runs. If every
     * needed permission is already granted, grantMedia runs at once.
     */
    private void requestMedia(PermissionRequest request){if(!resumed||!OriginPolicy.trusted(request.getOrigin().toString())||!OriginPolicy.trusted(web.getUrl())){request.deny();return;}cancelPermission();pendingPermission=request;permissionPage=web.getUrl();ArrayList<String>needed=new ArrayList<>();for(String r:request.getResources()){String p=PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)?Manifest.permission.CAMERA:(PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)?Manifest.permission.RECORD_AUDIO:null);if(p==null){cancelPermission();return;}if(checkSelfPermission(p)!=PackageManager.PERMISSION_GRANTED)needed.add(p);}if(needed.isEmpty()) grantMedia(); else{permissionResultReady=false;requestPermissions(needed.toArray(new String[0]),MEDIA_PERMISSION);}}
    /**
     * Clears the state before answering, so a repeated call finds null and returns. It grants all
     * resources or none: one missing permission denies the whole request.
     */
    private void grantMedia(){PermissionRequest r=pendingPermission;pendingPermission=null;permissionResultReady=false;if(r==null)return;if(!resumed||!OriginPolicy.trusted(web.getUrl())||!web.getUrl().equals(permissionPage)){r.deny();return;}for(String p:r.getResources()){if(checkSelfPermission(PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(p)?Manifest.permission.CAMERA:Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){r.deny();toast("İzin verilmedi. Galeriden dosya seçerek devam edebilirsin.");return;}}r.grant(r.getResources());}    
    /**
     * Routing order matters: voice, notification settings, code 73, the screen bridge, then
     * location and media. A result that arrives while paused only sets its Ready flag, and
     * onResume applies it later.
     */
    @Override public void onRequestPermissionsResult(int code,String[] p,int[] g){super.onRequestPermissionsResult(code,p,g); if(code==NativeVoice.PERMISSION){voicePermissionReady=true;if(resumed){voicePermissionReady=false;voice.permissionResult();}return;} if(NotificationSettings.onPermissionsResult(code))return; if(code==73){NotificationSettings.changed();return;} if(screenBridge!=null&&screenBridge.onPermissionsResult(code))return; if(code==LOCATION_PERMISSION){locationResultReady=true;if(resumed)finishLocation();return;} if(code==MEDIA_PERMISSION){permissionResultReady=true;if(resumed){web.onResume();grantMedia();}}}
    /**
     * Denies and clears the held request; this does nothing when no request is pending.
     */
    private void cancelPermission(){PermissionRequest r=pendingPermission;if(r!=null){r.deny();pendingPermission=null;}}    
    private void cancelPicker(){ValueCallback<Uri[]>c=picker;if(c!=null){c.onReceiveValue(null);picker=null;}}
    /**
     * Results go first to the screen bridge, then to exports, then to the picker. At most 100
     * selections are read. Only content URIs are kept, without duplicates. If the page changed,
     * was cancelled or nothing valid remains, the callback receives null.
     */
    @Override protected void onActivityResult(int code,int result,Intent data){super.onActivityResult(code,result,data);if(screenBridge!=null&&screenBridge.onActivityResult(code,result,data))return;if(exports.result(code,result,data))return;if(code!=PICK_FILE||picker==null)return;ArrayList<Uri>u=new ArrayList<>();if(result==Activity.RESULT_OK&&data!=null&&OriginPolicy.trusted(web.getUrl())&&web.getUrl().equals(pickerPage)){if(data.getClipData()!=null)for(int i=0;i<Math.min(100,data.getClipData().getItemCount());i++)add(u,data.getClipData().getItemAt(i).getUri());else add(u,data.getData());}ValueCallback<Uri[]>c=picker;picker=null;c.onReceiveValue(u.isEmpty()?null:u.toArray(new Uri[0]));}
    private void add(ArrayList<Uri>o,Uri u){if(u!=null&&"content".equals(u.getScheme())&&!o.contains(u))o.add(u);}    
    /**
     * Only https, mailto and tel links leave the app, each after a confirmation dialog, with
     * BROWSABLE limiting the target to apps that accept browser links.
     */
    private void openExternal(final Uri uri){String s=uri.getScheme();if(!"https".equals(s)&&!"mailto".equals(s)&&!"tel".equals(s)){toast("Bu bağlantı türü desteklenmiyor.");return;}new AlertDialog.Builder(this).setTitle("Başka uygulamada aç").setMessage("Bağlantı LUMORA dışında açılacak.").setPositiveButton("Aç",(d,w)->{try{startActivity(new Intent(Intent.ACTION_VIEW,uri).addCategory(Intent.CATEGORY_BROWSABLE));}catch(ActivityNotFoundException e){toast("Bağlantıyı açacak uygulama bulunamadı.");}}).setNegativeButton("Vazgeç",null).show();}
    /**
     * navigationFailed stops any pending reveal and keeps voice and call presentation off until
     * the next page start. hideFullscreen removes the view before telling the WebView that it is
     * hidden.
     */
    private void showError(){navigationFailed=true;voice.visibility(false);CallPresentation.foreground(web,false);transition.setVisibility(View.GONE);progress.setVisibility(View.GONE);error.setVisibility(View.VISIBLE);error.bringToFront();}private void toast(String m){Toast.makeText(this,m,Toast.LENGTH_LONG).show();}private void hideFullscreen(){View view=fullscreen;if(view==null)return;root.removeView(view);fullscreen=null;web.setVisibility(View.VISIBLE);WebChromeClient.CustomViewCallback c=fullscreenCallback;if(c!=null)c.onCustomViewHidden();fullscreenCallback=null;}
    /**
     * Order of handling: fullscreen first, then the page. An open dialog gets a cancelable cancel
     * event and closes unless the event is prevented; either way back is consumed. On /create,
     * back clicks the exit element if it has an onclick handler. Otherwise back goes through
     * WebView history, and at the first page it asks before finishing.
     */
    @Override public void onBackPressed(){if(fullscreen!=null){hideFullscreen();return;}web.evaluateJavascript("(function(){\n"+" var d=document.querySelector('dialog[open]');\n"+" if(d){var e=new Event('cancel',{cancelable:true});if(d.dispatchEvent(e))d.close();return true;}\n"+" if(location.pathname==='/create'||location.pathname==='/create/'){\n"+"  var exit=document.getElementById('exit');\n"+"  if(exit&&typeof exit.onclick==='function'){exit.click();return true;}\n"+" }\n"+" return false;\n"+"})()\n",r->{if("true".equals(r))return;if(web.canGoBack())web.goBack();else{new AlertDialog.Builder(this).setMessage("LUMORA’dan çıkılsın mı?").setPositiveButton("Çık",(d,w)->finish()).setNegativeButton("Kal",null).show();}});}
    // Pause the page in the background unless a voice or media permission prompt is still pending.
    @Override protected void onPause(){resumed=false;CallPresentation.foreground(web,false);if(!voice.permissionPending()){voice.visibility(false);nativeVisibility(false);if(pendingPermission==null)web.onPause();}CookieManager.getInstance().flush();super.onPause();}
    /**
     * Applies voice, media and location results that were deferred while paused, then hides the
     * system bars again.
     */
    @Override protected void onResume(){super.onResume();resumed=true;if(web!=null){web.onResume();voice.visibility(!navigationFailed);if(voicePermissionReady){voicePermissionReady=false;voice.permissionResult();}CallPresentation.foreground(web,!navigationFailed);nativeVisibility(true);NotificationSettings.changed();if(permissionResultReady)grantMedia();if(locationResultReady)finishLocation();immersive();}}
    /**
     * Unlike onPause, this always pauses the WebView and denies pending media and location
     * requests.
     */
    @Override protected void onStop(){voice.visibility(false);nativeVisibility(false);web.onPause();cancelPermission();cancelLocation();super.onStop();}
    @Override public void onWindowFocusChanged(boolean f){super.onWindowFocusChanged(f);if(f)immersive();}
    /**
     * Hides the system bars; a swipe shows them only for a moment.
     */
    private void immersive(){if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){android.view.WindowInsetsController c=getWindow().getInsetsController();if(c!=null){c.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);c.hide(WindowInsets.Type.systemBars());}}else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN);}


    /**
     * Runs only when the URL is still the WebView's current URL. It can run at both commit and
     * finish of the same load.
     */
    private void installNativeHooks(String url){if(OriginPolicy.trusted(url)&&url.equals(web.getUrl())){web.evaluateJavascript(ExportScripts.install(),null);voice.visibility(resumed&&!navigationFailed);voice.install(url);NotificationSettings.install(web);CallRegistration.install(web);CallPresentation.install(web);}} 
    /**
     * Answers every pending callback first, and removes the posted timer and polling tasks so they
     * cannot reach the WebView after it is destroyed. The WebView is removed from the root before
     * destroy.
     */
    @Override protected void onDestroy(){voice.destroy();NotificationSettings.detach(web);CallPresentation.detach(web);if(screenBridge!=null)screenBridge.dispose();exports.cancel();cancelLocation();transitionHandler.removeCallbacksAndMessages(null);cancelPermission();cancelPicker();hideFullscreen();root.removeView(web);web.destroy();super.onDestroy();}
}
