// Called by NativeChromePlugin with {origin, directUpdates}: gives pages of the origin
// window.lanriToChrome. The app asks back() first when the back button is pressed; with
// directUpdates the page sets the system bars through bars().
(function (settings) {
  var port = window.euNativeChrome, handler = null;
  if (location.origin !== settings.origin || !port) return;
  window.lanriToChrome = {
    // The handler returns true when it handled the back button.
    onBack: function (callback) { handler = callback; },
    back: function () { return !!handler && handler() === true; }
  };
  // color is #RRGGBB; light asks for dark icons on light bars.
  if (settings.directUpdates) window.lanriToChrome.bars = function (color, light) {
    port.postMessage(JSON.stringify({color: color, light: !!light}));
  };
})
