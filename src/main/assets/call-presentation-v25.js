// Runs at document start and again on each install into the trusted main frame; the first run
// wins. hello binds this document; claim, update and release need it first.
(function installEvtazoCallPresentation() {
  'use strict';
  const channel = window.WoryvoCallPresentationV25;
  if (window !== window.top || !channel || window.__wvPresentationHook) return;
  window.__wvPresentationHook = true;
  const page = crypto.randomUUID();
  const pending = new Map();
  let serial = 0;
  channel.onmessage = event => {
    let m;
    try { m = JSON.parse(event.data); } catch (e) { return; }
    const done = pending.get(m.id);
    if (done) { pending.delete(m.id); done(m); }
  };
  // Every answer is {allowed, documentReady}. Malformed requests get none.
  function send(op, fields) {
    const id = String(++serial);
    const message = Object.assign({id, document: page, url: location.href, op}, fields);
    return new Promise(resolve => { pending.set(id, resolve); channel.postMessage(JSON.stringify(message)); });
  }
  window.EvtazoCallPresentation = {
    hello: () => send('hello', {}),
    // call is "PC-" plus 32 lowercase hex; expires is the invitation's end in epoch ms.
    claim: ({call, fingerprint, expires}) => send('claim', {call, fingerprint, expires}),
    // state is ringing, answering, active or ended.
    update: ({call, fingerprint, state}) => send('update', {call, fingerprint, state}),
    release: ({call, fingerprint = ''}) => send('release', {call, fingerprint})
  };
})();
