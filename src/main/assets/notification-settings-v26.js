// Injected into the trusted main frame after window.__wvNotificationGeneration is set. A repeat
// install keeps the first one; each message reads the generation current at send time. Changes
// arrive as the 'evtazo:native-notifications-changed' window event the native side dispatches.
(function installEvtazoNotificationSettings() {
  'use strict';
  const channel = window.WoryvoNotificationSettingsV26;
  if (window !== window.top || !channel || window.__wvNotificationHook) return;
  window.__wvNotificationHook = true;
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
      generation: window.__wvNotificationGeneration, op}, fields);
    return new Promise(resolve => { pending.set(id, resolve); channel.postMessage(JSON.stringify(message)); });
  }
  window.EvtazoNotificationSettings = {
    // The fingerprint decides whether registered and device_id describe this session.
    status: ({fingerprint = ''} = {}) => send('status', {fingerprint}),
    // Answers {nonce} of a notification open confirmed by the app.
    pending: () => send('pending', {}),
    permission: ({fingerprint = ''} = {}) => send('permission', {fingerprint}),
    // Answers {url} or {unavailable: true}.
    open: ({nonce, fingerprint}) => send('open', {nonce, fingerprint}),
    // module is '', 'calls' or a notification module such as 'chat'.
    settings: ({module = ''} = {}) => send('settings', {module})
  };
})();
