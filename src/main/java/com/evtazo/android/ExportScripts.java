/*
 * Builds the JavaScript source strings that BlobExport runs in the WebView. The download hook
 * records the last clicked blob download link, and start() fetches the blob into a state object at
 * window[key]. metadata() and chunk() return JSON snapshots of that state, read() starts an
 * asynchronous slice read, and clear() deletes the state. Keys and URLs are embedded through
 * quote().
 */
package com.evtazo.android;

public final class ExportScripts {private ExportScripts() {}
    /**
     * Escapes quotes, backslashes, control characters and U+2028/U+2029 so the literal is valid in
     * both JSON and JavaScript. For example, a"b becomes "a\"b".
     */
    static String quote(String value) {StringBuilder out=new StringBuilder("\"");for(int i=0;i<value.length();i++){char c=value.charAt(i);
        if(c=='"'||c=='\\')out.append('\\').append(c);else if(c<0x20||c=='\u2028'||c=='\u2029')out.append(String.format("\\u%04x",(int)c));
        else out.append(c);}return out.append('"').toString();}
    /**
     * The window flag makes repeated injection add only one capture-phase click listener.
     */
    public static String install(){return "(()=>{\n  if(window.__wvR19DownloadHook)return;\n  window.__wvR19DownloadHook=true;\n"
      + "  document.addEventListener('click',event=>{\n    const a=event.target.closest?.('a[download]');\n"
      + "    if(a?.href?.startsWith('blob:'))\n      window.__wvR19DownloadHint={url:a.href,name:a.download,time:Date.now()};\n"
      + "  },true);\n})()\n";}
    /**
     * The token is captured at start, and any later change to the stored evtazo_token makes
     * valid() fail and errors the export.
     */
    public static String start(String key,String url){return "((key,url)=>{\n  const token=()=>localStorage.getItem('evtazo_token');\n"
      + "  const session=token(),hint=window.__wvR19DownloadHint;\n"
      + "  const s={ready:false,error:false,valid:()=>token()===session};\n  window[key]=s;\n"
      + "  fetch(url).then(r=>r.blob()).then(b=>{\n    if(window[key]!==s)return;\n    if(!s.valid()){s.error=true;return;}\n"
      + "    s.blob=b;s.size=b.size;s.type=b.type;s.ready=true;\n"
      + "    s.name=hint?.url===url && Date.now()-hint.time<10000?hint.name:'';\n"
      + "  }).catch(()=>{if(window[key]===s)s.error=true;});\n})(" + quote(key)+","+quote(url) + ")";}
    /**
     * Reports an error when the state is missing or the stored token differs from the one captured
     * at start.
     */
    public static String metadata(String key){return "JSON.stringify(((key)=>{const s=window[key];\n"
      + "  if(!s || !s.valid())return {error:true};\n"
      + "  return {ready:s.ready,error:s.error,size:s.size,type:s.type,name:s.name};\n})(" + quote(key)+"))";}
    /**
     * Resets chunk and error first, so chunk() sees null until onload runs. Splitting the data URL
     * at the comma keeps only the Base64 payload.
     */
    public static String read(String key,long offset,long end){return "((key,from,to)=>{\n  const s=window[key];if(!s)return;\n"
      + "  if(!s.valid()){s.error=true;return;}\n"
      +"  s.chunk=null;s.error=false;const r=new FileReader();\n  r.onload=()=>{if(window[key]!==s)return;"
      + "if(!s.valid()){s.error=true;return;}s.chunk=r.result.split(',')[1];};\n  r.onerror=()=>s.error=true;"
      + "r.readAsDataURL(s.blob.slice(from,to));\n})(" + quote(key)+","+offset+","+end + ")";}
    /**
     * Any lost state or session change reads as an error, and BlobExport then fails the export.
     */
    public static String chunk(String key){return "JSON.stringify(((key)=>{const s=window[key];\n"
        +"  return s && s.valid()?{chunk:s.chunk,error:s.error}:{error:true};\n})("+quote(key)+"))";}
    /**
     * Deleting the key makes pending fetch and reader callbacks see a different window[key] and
     * stop.
     */
    public static String clear(String key){return "delete window["+quote(key)+"];";}
}
