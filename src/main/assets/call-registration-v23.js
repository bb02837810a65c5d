// Injected into the trusted main frame after window.__wvRegistrationGeneration is set. A repeat
// install keeps the first one; each message reads the generation current at send time.
(function installEvtazoCallSetup() {
  'use strict';
  const channel = window.WoryvoCallSetupV23;
  if (window !== window.top || !channel || window.__wvRegistrationHook) return;
  window.__wvRegistrationHook = true;
  // One document id per page; the native side pins the first one it sees.
  const page = crypto.randomUUID();
  const pending = new Map();
  let serial = 0;
  channel.onmessage = event => {
    let m;
    try { m = JSON.parse(event.data); } catch (e) { return; }
    const done = pending.get(m.id);
    if (done) { pending.delete(m.id); done(m); }
  };
  // Requests the native side refuses get no reply, so their promise stays pending.
  function send(op, fields) {
    const id = String(++serial);
    const message = Object.assign({id, document: page, url: location.href,
      generation: window.__wvRegistrationGeneration, op}, fields);
    return new Promise(resolve => { pending.set(id, resolve); channel.postMessage(JSON.stringify(message)); });
  }
  window.EvtazoCallSetup = {
    // Answers {current, alerts, registration} and, unless current, {token, digest, previous}.
    config: ({fingerprint, force = false}) => send('config', {fingerprint, force}),
    // registration and digest come from the config answer; device and secret from the back end.
    save: ({fingerprint, device, secret, digest, registration}) =>
      send('save', {fingerprint, device, secret, digest, registration, notification_protocol: 26}),
    invalidate: () => send('invalidate', {})
  };
})();
