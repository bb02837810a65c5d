/*
 * Builds the JavaScript that install injects. The script runs only in the top frame, disconnects
 * any earlier bridge, and waits for a message whose data equals the channel name and that carries
 * a port. It exposes window.EvtazoNativeVoice with a Recognition class resembling the Web Speech
 * API plus speak and cancel. Requests share one serial counter for ids, and replies are routed by
 * id to the active recognition or the current speech; pagehide disconnects everything.
 */
package com.evtazo.android;

import org.json.JSONObject;

final class NativeVoiceScripts {
  /**
   * JSONObject.quote turns the channel name into a valid quoted script string, which replaces the
   * placeholder in the final call.
   */
  static String install(String channel) {
    return ("// Injected into the trusted main frame. No account token or arbitrary native methods.\n" +
"(function installEvtazoNativeVoice(channelName) {\n" +
"  'use strict';\n" +
"  if (window !== window.top) return;\n" +
"  window.EvtazoNativeVoice?.disconnect();\n" +
"  let port = null, serial = 0, active = null, speech = null;\n" +
"  const send = data => { if (!port) throw new Error('native_voice_unavailable'); port.postMessage(JSON.stringify(data)); };\n" +
"  class Recognition {\n" +
"    constructor() { this.lang = 'tr-TR'; this.interimResults = true; this.id = null; }\n" +
"    start() {\n" +
"      if (this.id || active) throw new Error('recognition_busy');\n" +
"      this.id = String(++serial); active = this;\n" +
"      try { send({op:'listen', id:this.id, language:this.lang}); }\n" +
"      catch (e) { this.id=null; active=null; throw e; }\n" +
"    }\n" +
"    abort() { if (!this.id) return; const id=this.id; this.id=null; if(active===this)active=null; try { send({op:'cancel',id}); } catch {} }\n" +
"    stop() { this.abort(); }\n" +
"  }\n" +
"  function cancelSpeech() { if(speech){const id=speech.id;speech=null;try{send({op:'cancelSpeech',id});}catch{}} }\n" +
"  const api = {\n" +
"    Recognition,\n" +
"    get ready() { return !!port; },\n" +
"    speak(text, options={}) {\n" +
"      cancelSpeech(); const id=String(++serial);speech={id,options};\n" +
"      try { send({op:'speak',id,text:String(text).slice(0,12000),language:options.language||'tr-TR',rate:options.rate||1});options.onState?.('preparing');return true; }\n" +
"      catch { speech=null;options.onError?.('unavailable');return false; }\n" +
"    },\n" +
"    cancel:cancelSpeech,\n" +
"    disconnect() { active?.abort();cancelSpeech();port?.close();port=null;window.removeEventListener('message',connect); }\n" +
"  };\n" +
"  function receive(event) {\n" +
"    let m;try{m=JSON.parse(event.data);}catch{return;}\n" +
"    if (active && m.id===active.id) {\n" +
"      const rec=active;\n" +
"      if(m.event==='start') rec.onstart?.();\n" +
"      if(m.event==='speechDetected') rec.onspeechstart?.();\n" +
"      if(m.event==='result') {\n" +
"        const choices=Array.isArray(m.alternatives)&&m.alternatives.length?m.alternatives:[m.text];\n" +
"        const result=choices.slice(0,3).map(text=>({transcript:String(text||'').slice(0,1000),confidence:0}));result.isFinal=!!m.final;\n" +
"        rec.onresult?.({resultIndex:0,results:[result]});\n" +
"      }\n" +
"      if(m.event==='error') rec.onerror?.({error:m.error||'network'});\n" +
"      if(m.event==='end') { active=null;rec.id=null;rec.onend?.(); }\n" +
"    }\n" +
"    if(speech && m.id===speech.id) {\n" +
"      const callback=speech.options;\n" +
"      if(m.event==='speechStart')callback.onState?.('speaking');\n" +
"      if(m.event==='speechEnd'){speech=null;callback.onState?.('idle');}\n" +
"      if(m.event==='speechError'){speech=null;callback.onError?.(m.error||'failed');}\n" +
"    }\n" +
"  }\n" +
"  function connect(event) {\n" +
"    if(event.data!==channelName || !event.ports?.[0] || port) return;\n" +
"    port=event.ports[0];port.onmessage=receive;port.start?.();\n" +
"    window.dispatchEvent(new Event('evtazo:native-voice-ready'));\n" +
"  }\n" +
"  window.addEventListener('message',connect);\n" +
"  window.addEventListener('pagehide',()=>api.disconnect(),{once:true});\n" +
"  window.EvtazoNativeVoice=api;\n" +
"})(__EVTAZO_CHANNEL__);\n").replace("__EVTAZO_CHANNEL__", JSONObject.quote(channel));
  }
}
