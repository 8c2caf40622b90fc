// The page scripts under node's test runner, each run as its plugin injects it, with a stand-in
// for the injected object that records what is sent and answers through `respond`.
const test = require('node:test');
const assert = require('node:assert');
const vm = require('node:vm');
const origin = 'https://board.example';

function run(file, port, settings, respond, page = {}) {
  const listeners = [];
  Object.assign(page, {location: {origin, assign: (url) => page.went = url}, btoa, sent: []}).window = page;
  page[port] = {
    addEventListener: (type, listener) => listeners.push(listener),
    postMessage(text) {
      const request = JSON.parse(text), answer = respond && respond(request);
      page.sent.push(request);
      if (answer) setImmediate(() => listeners.forEach((listener) => listener({data: JSON.stringify({id: request.id, ...answer})})));
    }
  };
  vm.runInNewContext(require('node:fs').readFileSync('src/main/assets/' + file, 'utf8') + '(' + JSON.stringify(settings) + ');', page);
  return page;
}

test('auth bridge sends requests and settles them by id', async () => {
  const page = run('native-auth/bridge.js', 'euNativeAuth', {origin, suite: true}, (request) => request.action === 'flush' ? {error: 'nein'} : {value: request.action});
  assert.strictEqual(page.lanriToAuth.suiteAllowed, true);
  assert.strictEqual(await page.lanriToAuth.begin(), 'begin');
  assert.strictEqual(await page.lanriToAuth.suite('/app/x'), 'suite');
  await assert.rejects(page.lanriToAuth.flush(), {message: 'nein'});
  assert.deepStrictEqual(page.sent, [{id: '1', action: 'begin'}, {id: '2', action: 'suite', weiter: '/app/x'}, {id: '3', action: 'flush'}]);
  assert.strictEqual(run('native-auth/bridge.js', 'euNativeAuth', {origin: 'https://other.example'}).lanriToAuth, undefined);
});

test('redeem posts code and verifier, then goes to the start page', async () => {
  let call;
  const page = run('native-auth/redeem.js', 'unused', {origin, client: 'app:board', code: 'c', state: 's', verifier: 'v', endpoint: origin + '/e', start: '/app/board/'},
    null, {fetch: async (...args) => (call = args, {ok: true})});
  await new Promise(setImmediate);
  assert.deepStrictEqual([call[0], call[1].credentials, JSON.parse(call[1].body)], [origin + '/e', 'include', {client: 'app:board', code: 'c', state: 's', verifier: 'v'}]);
  assert.strictEqual(page.went, origin + '/app/board/');
});

test('chrome bridge sends bar colours and answers back() through the page handler', () => {
  const page = run('native-chrome/bridge.js', 'euNativeChrome', {origin, directUpdates: true});
  page.lanriToChrome.bars('#112233', 1);
  assert.deepStrictEqual(page.sent, [{color: '#112233', light: true}]);
  assert.strictEqual(page.lanriToChrome.back(), false);
  page.lanriToChrome.onBack(() => true);
  assert.strictEqual(page.lanriToChrome.back(), true);
});

test('files bridge streams a blob in chunks and cancels after a failure', async () => {
  const bytes = Buffer.alloc(200000).map((_, index) => index % 251), fail = (request) => request.action === 'begin' ? {value: 't'} : {error: 'nein'};
  let page = run('native-files/bridge.js', 'euNativeFiles', {origin}, (request) => ({value: request.action === 'begin' ? 't' : true}));
  assert.strictEqual(await page.lanriToFiles.save(new Blob([bytes], {type: 'text/csv'}), 'a.csv'), true);
  const [begin, first, second, finish] = page.sent;
  assert.deepStrictEqual([begin.name, begin.size, begin.type, first.data.length, finish.action, finish.token], ['a.csv', 200000, 'text/csv', 262144, 'finish', 't']);
  assert.deepStrictEqual(Buffer.concat([Buffer.from(first.data, 'base64'), Buffer.from(second.data, 'base64')]), bytes);
  page = run('native-files/bridge.js', 'euNativeFiles', {origin}, fail);
  await assert.rejects(page.lanriToFiles.save(new Blob(['x']), 'a'), {message: 'nein'});
  assert.deepStrictEqual(page.sent.map((request) => request.action), ['begin', 'chunk', 'cancel']);
});
