/*
 * Saves a blob URL from the WebView page to a file the user picks in the system document picker.
 * start() injects a fetch under a random window key, and metadata() polls until the blob is ready
 * and opens the picker. result() opens the chosen document, then read() and chunk() alternate to
 * copy Base64 slices until size bytes are written. A generation counter invalidates pending
 * callbacks: cancel() bumps it, deletes a partial document and removes the script state. Each step
 * also checks that the page can still export and is still at the same URL.
 */
package com.evtazo.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * PICK is the request code passed to startActivityForResult and matched in result().
 */
final class BlobExport {static final int PICK=71;static final long MAX=268435456L;
    final Activity activity;final WebView web;final Handler handler=new Handler(Looper.getMainLooper());
    String key,url,blobUrl;long size,written;OutputStream output;Uri destination;int generation;boolean choosing;
    BlobExport(Activity activity,WebView web){this.activity=activity;this.web=web;}
    void note(String text){Toast.makeText(activity,text,Toast.LENGTH_LONG).show();}
    boolean allowed(){return PremiumRoutes.exportPage(web.getUrl());}
    /**
     * The blob must belong to the current page according to PremiumRoutes.ownBlob, and the page
     * must be an export page.
     */
    void start(String url){if(!allowed()||url==null||!PremiumRoutes.ownBlob(web.getUrl(),url))
        {note("Bu çıktı bu sayfadan kaydedilemiyor.");return;}
        // Only one export runs at a time. Tapping the same blob again is ignored silently, while a
        // different blob shows a toast.
        if(key!=null){if(!url.equals(blobUrl))note("Önce devam eden kaydetme işlemini tamamla.");return;}
        // The field url holds the page URL, not the blob URL, so later steps can detect
        // navigation.
        blobUrl=url;key="__wvExport"+UUID.randomUUID().toString().replace("-","");this.url=web.getUrl();
        int gen=++generation;web.evaluateJavascript(ExportScripts.start(key,url),null);metadata(gen,0);}
    /**
     * Polls every 100 ms. Attempts 0 to 100 reschedule and attempt 101 fails, which gives about 10
     * seconds.
     */
    void metadata(int gen,int attempts){if(gen!=generation||key==null)return;if(!allowed()||!url.equals(web.getUrl()))
        {cancel();return;}web.evaluateJavascript(ExportScripts.metadata(key),json->{try{if(gen!=generation||key==null)
        return;if(!allowed()||!url.equals(web.getUrl())){cancel();return;}JSONObject meta=decode(json);
        if(meta.optBoolean("error"))throw new Exception();if(!meta.optBoolean("ready")){if(attempts>100)
        throw new Exception();handler.postDelayed(()->metadata(gen,attempts+1),100);return;}
        // MIME parameters are dropped. ExportPolicy.extension returns null for a disallowed type
        // or a size outside 1..256 MiB, and that fails the export.
        size=meta.getLong("size");String mime=meta.getString("type").split(";",2)[0].trim().toLowerCase(Locale.ROOT);
        String ext=ExportPolicy.extension(url,mime,size);if(ext==null)throw new Exception();
        // Control, path and reserved characters become underscores, and the name is cut to 100
        // characters. An empty, "." or ".." name becomes a timestamp name. For example, "a/b.PNG"
        // with extension png becomes "a_b.PNG", left unchanged because the lowercase test matches
        // ".png".
        String name=meta.optString("name","").replaceAll("[\\p{Cntrl}/\\\\:*?\"<>|]","_").trim();
        if(name.length()>100)name=name.substring(0,100);if(name.isEmpty()||name.equals(".")||name.equals(".."))
        name="EVTAZO-"+System.currentTimeMillis();if(!name.toLowerCase(Locale.ROOT).endsWith("."+ext))name+="."+ext;
        Intent chooser=new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        .setType(mime.isEmpty()?"application/octet-stream":mime).putExtra(Intent.EXTRA_TITLE,name);
        choosing=true;activity.startActivityForResult(chooser,PICK);}catch(Exception ignored){fail();}});}
    /**
     * evaluateJavascript delivers the JSON.stringify result as a JSON string literal, so it is
     * parsed once to a String and again to an object.
     */
    static JSONObject decode(String json)throws Exception{return new JSONObject((String)new JSONTokener(json).nextValue());}
    /**
     * Returns false for other request codes so the caller can route them elsewhere. It returns
     * true once the picker result is handled, even when that result cancels the export.
     */
    boolean result(int code,int result,Intent data){if(code!=PICK)return false;choosing=false;
        if(result!=Activity.RESULT_OK||data==null||data.getData()==null||!allowed()||url==null||!url.equals(web.getUrl()))
        {cancel();return true;}try{destination=data.getData();if(!"content".equals(destination.getScheme()))
        throw new Exception();output=activity.getContentResolver().openOutputStream(destination,"w");
        if(output==null)throw new Exception();written=0;read(generation);}catch(Exception ignored){fail();}return true;}
    void read(int gen){if(gen!=generation||key==null)return;if(!allowed()||!url.equals(web.getUrl())){fail();return;}
        // Slices are 49152 bytes, a multiple of 3, so each Base64 chunk decodes on its own. For
        // example, a size of 100000 reads 0–49152, 49152–98304 and 98304–100000.
        long end=Math.min(size,written+49152L);
        web.evaluateJavascript(ExportScripts.read(key,written,end),ignored->chunk(gen,0));}
    /**
     * Polls every 50 ms with up to 101 retries. Each decoded chunk must be exactly the expected
     * length or the export fails.
     */
    void chunk(int gen,int attempts){if(gen!=generation||key==null)return;web.evaluateJavascript(ExportScripts.chunk(key),json->{try{
            if(gen!=generation||output==null)return;if(!allowed()||!url.equals(web.getUrl())){fail();return;}
            JSONObject state=decode(json);if(state.optBoolean("error"))throw new Exception();
            if(state.isNull("chunk")){if(attempts>100)throw new Exception();handler.postDelayed(()->chunk(gen,attempts+1),50);return;}
            byte[] bytes=Base64.decode(state.getString("chunk"),Base64.DEFAULT);
            if(bytes.length!=Math.min(49152L,size-written))throw new Exception();output.write(bytes);written+=bytes.length;
            // output and destination are cleared before cancel(), so the finished file is kept
            // while the generation still advances and the script state is cleared.
            if(written==size){output.close();output=null;destination=null;cancel();note("Dosya seçtiğin konuma kaydedildi.");}
            else read(gen);}catch(Exception ignored){fail();}});}
    void fail(){cancel();note("Dosya kaydedilemedi. Desteklenen bir dosya ve aynı oturum gerekli; en fazla 256 MB kaydedilebilir.");}
    /**
     * Bumping generation first makes any callback still in flight return without acting.
     */
    void cancel(){generation++;choosing=false;try{if(output!=null)output.close();}catch(Exception ignored){}output=null;
        if(destination!=null){try{DocumentsContract.deleteDocument(activity.getContentResolver(),destination);}catch(Exception ignored){}destination=null;}
        if(key!=null)web.evaluateJavascript(ExportScripts.clear(key),null);key=null;url=null;blobUrl=null;}
}
