// Called by NativeAuthPlugin with {origin, client, scheme, suite}: gives pages of the origin
// window.lanriToAuth, whose calls go to the app through the injected euNativeAuth object.
(function (settings) {
  var port = window.euNativeAuth, waiting = {}, next = 0;
  if (location.origin !== settings.origin || !port) return;
  port.addEventListener('message', function (event) {
    var answer = JSON.parse(event.data), settle = waiting[answer.id];
    if (!settle) return;
    delete waiting[answer.id];
    'error' in answer ? settle.reject(new Error(answer.error)) : settle.resolve(answer.value);
  });
  function send(action, extra) {
    return new Promise(function (resolve, reject) {
      var id = String(++next);
      waiting[id] = {resolve: resolve, reject: reject};
      port.postMessage(JSON.stringify(Object.assign({id: id, action: action}, extra)));
    });
  }
  window.lanriToAuth = {
    // Whether suite() may be called.
    suiteAllowed: settings.suite,
    // Resolves to {state, challenge} of a new login.
    begin: function () { return send('begin'); },
    // Opens the login in the browser; weiter is the optional path to go on to.
    suite: function (weiter) { return send('suite', weiter ? {weiter: weiter} : {}); },
    flush: function () { return send('flush'); }
  };
})
