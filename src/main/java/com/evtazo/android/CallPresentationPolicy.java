/*
 * Tracks, for each incoming call id, whether a web document, the native UI or nobody presents it,
 * or whether it is completed. Owner levels rise from 0 to WEB, NATIVE and COMPLETED, and the two
 * top levels block web claims. Web ownership is a lease on the caller's elapsed clock that must be
 * renewed within 8 s. Invitation expiry uses the wall-clock now and is capped at 2 minutes. All
 * methods are synchronized, and entries are tied to the current binding.
 */
package com.evtazo.android;

import java.util.HashMap;
import java.util.Map;

public final class CallPresentationPolicy {private static final long MAX_INVITATION_MS=120_000L;
 public static final long WEB_LEASE_MS=8_000L; private static final int NATIVE=2,WEB=1,COMPLETED=3;
 private static final class Entry{int owner=0;boolean answering;String webDocument;long expiry,lease;}
 private final Map<String,Entry> calls=new HashMap<>(); private String binding="";
 /**
  * Changing the binding drops every entry, and setting the same value keeps them.
  */
 public synchronized void bind(String value){if(!binding.equals(value)){calls.clear();binding=value;}}
 public synchronized void adoptWebBinding(String value,String webDocument){if(binding.equals(value))
   return;calls.entrySet().removeIf(e->e.getValue().owner!=WEB||!webDocument.equals(e.getValue().webDocument));binding=value;}
 /**
  * Purges expired entries, then requires an id of "PC-" plus 32 lowercase hex characters and a
  * non-empty binding. It creates an entry only for a future expiry and at most 32 calls. For
  * example, now 0 with expiry 500000 stores 120000.
  */
 private Entry entry(String id,long now,long expiry,boolean create){calls.entrySet().removeIf(e->e.getValue().expiry<=now);
  if(id==null||!id.matches("PC-[a-f0-9]{32}")||binding.isEmpty())return null;Entry e=calls.get(id);
  if(e==null&&create&&expiry>now&&calls.size()<32){e=new Entry();e.expiry=Math.min(expiry,now+MAX_INVITATION_MS);calls.put(id,e);}return e;}
 public synchronized boolean claimWeb(String id,String documentId,long now,long elapsed,long expiry){
  // The stored lease is the caller's clock plus 8 s. A claim at 1000 stores 9000, and another
  // document can take over once elapsed reaches 9000.
  if(expiry<=now)return false;Entry e=entry(id,now,expiry,true);if(e==null||documentId==null||
  documentId.isEmpty()||e.owner>=NATIVE||(e.owner==WEB&&e.lease>elapsed&&!documentId.equals(e.webDocument)))return false;
  e.owner=WEB;e.answering=false;e.webDocument=documentId;e.lease=elapsed+WEB_LEASE_MS;return true;}
 /**
  * A lease that has already lapsed cannot be renewed and must be claimed again.
  */
 public synchronized boolean renewWeb(String id,String documentId,long now,long elapsed){Entry e=entry(id,now,0,false);
  if(e==null||e.owner!=WEB||e.lease<=elapsed||!documentId.equals(e.webDocument))return false;
  e.lease=elapsed+WEB_LEASE_MS;return true;}
 /**
  * The answering flag keeps web ownership through hideDocument and blocks native reservation while
  * the lease lives, even without showIncoming.
  */
 public synchronized boolean answeringWeb(String id,String documentId,long now,long elapsed){if(!renewWeb(id,documentId,now,elapsed))return false;
  calls.get(id).answering=true;return true;}
 public synchronized void hideDocument(String documentId){for(Entry e:calls.values())if(e.owner==WEB&&!e.answering&&documentId.equals(e.webDocument))e.owner=0;}
 public synchronized boolean completeWeb(String id,String documentId,long now){Entry e=entry(id,now,0,false);
  // Only the document id is checked here, not the current owner or the lease.
  if(e==null||!documentId.equals(e.webDocument))return false;e.owner=COMPLETED;return true;}
 public synchronized void releaseWeb(String id,String documentId,long now){Entry e=entry(id,now,0,false);
  if(e!=null&&e.owner==WEB&&documentId.equals(e.webDocument))e.owner=0;}
 public synchronized void releaseDocument(String documentId){for(Entry e:calls.values())
  if(e.owner==WEB&&documentId.equals(e.webDocument))e.owner=0;}
 public synchronized boolean reserveNative(String id,long now,long elapsed,long expiry,boolean showIncoming){
  if(expiry<=now)return false;Entry e=entry(id,now,expiry,true);
  // A live web lease blocks native reservation only when the incoming UI is shown or the web page
  // is answering.
  if(e==null||e.owner>=NATIVE||(e.owner==WEB&&(showIncoming||e.answering)&&e.lease>elapsed))return false;
  e.owner=NATIVE;return true;}
 public synchronized boolean openNative(String id,long now,long elapsed,long expiry,boolean showIncoming){
  if(expiry<=now)return false;Entry e=entry(id,now,expiry,true);if(e==null||e.owner==COMPLETED)return false;
  // An entry already owned by the native side returns true without rechecking the web lease.
  return e.owner==NATIVE||reserveNative(id,now,elapsed,expiry,showIncoming);}
 public synchronized void releaseNative(String id,long now){Entry e=entry(id,now,0,false);if(e!=null&&e.owner==NATIVE)e.owner=0;}
 public synchronized void completeNative(String id,long now){Entry e=entry(id,now,0,false);if(e!=null&&e.owner==NATIVE)e.owner=COMPLETED;}
 public synchronized boolean waitingForWeb(String id,long now,long elapsed,boolean showIncoming){Entry e=entry(id,now,0,false);
  // Uses the same condition that blocks reserveNative.
  return e!=null&&e.owner==WEB&&(showIncoming||e.answering)&&e.lease>elapsed;}}
