// Called by NativeAuthPlugin with {origin, client, code, state, verifier, endpoint, start} once a
// return link has come: redeems the code with the page's cookies, then goes to the start page.
(function (payload) {
  if (location.origin !== payload.origin) return;
  fetch(payload.endpoint, {
    method: 'POST',
    credentials: 'include',
    headers: {'Content-Type': 'application/json'},
    body: JSON.stringify({client: payload.client, code: payload.code, state: payload.state, verifier: payload.verifier})
  }).then(function (response) {
    if (response.ok) location.assign(payload.origin + payload.start);
  });
})
