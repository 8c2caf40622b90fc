// Called by NativeFilesPlugin with {origin}: gives pages of the origin window.lanriToFiles, whose
// save(blob, name) streams a Blob or File to the app and opens the share chooser.
(function (settings) {
  var port = window.euNativeFiles, waiting = {}, next = 0, CHUNK = 196608;
  if (location.origin !== settings.origin || !port) return;
  port.addEventListener('message', function (event) {
    var answer = JSON.parse(event.data), settle = waiting[answer.id];
    if (!settle) return;
    delete waiting[answer.id];
    'error' in answer ? settle.reject(new Error(answer.error)) : settle.resolve(answer.value);
  });
  function send(request) {
    return new Promise(function (resolve, reject) {
      request.id = String(++next);
      waiting[request.id] = {resolve: resolve, reject: reject};
      port.postMessage(JSON.stringify(request));
    });
  }
  function base64(bytes) {
    var text = '';
    for (var at = 0; at < bytes.length; at += 8192) text += String.fromCharCode.apply(null, bytes.subarray(at, at + 8192));
    return btoa(text);
  }
  window.lanriToFiles = {
    // Resolves to true once the chooser is open; rejects with the app's error text.
    save: async function (blob, name) {
      var token = await send({action: 'begin', name: name, size: blob.size, type: blob.type});
      try {
        for (var at = 0; at < blob.size; at += CHUNK) {
          var bytes = new Uint8Array(await blob.slice(at, at + CHUNK).arrayBuffer());
          await send({action: 'chunk', token: token, data: base64(bytes)});
        }
        return await send({action: 'finish', token: token});
      } catch (failure) {
        send({action: 'cancel', token: token}).catch(function () {});
        throw failure;
      }
    }
  };
})
