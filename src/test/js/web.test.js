// The web side's scripts in a fake window, with Capacitor's plugins faked: node --test
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const vm = require('node:vm');

const flush = () => new Promise((done) => setTimeout(done, 0));

// Capacitor.Plugins whose every call is recorded as "Plugin.method {options}" and answered
// from `answers`; addListener keeps the page's listener under its event's name.
function plugins(answers) {
  const calls = [];
  const listeners = {};
  const Plugins = new Proxy({}, { get: (_, plugin) => new Proxy({}, { get: (_, method) => (options, listener) => {
    if (method === 'addListener') {
      listeners[options] = listener;
      return Promise.resolve({ remove: () => calls.push('remove ' + options) });
    }
    calls.push(plugin + '.' + method + (options ? ' ' + JSON.stringify(options) : ''));
    const answer = answers[plugin + '.' + method];
    return typeof answer === 'function' ? answer(options) : Promise.resolve(answer || {});
  } }) });
  return { Plugins, calls, listeners };
}

function element(tag) {
  return { tag, hidden: false, textContent: '', value: '', style: {}, children: [],
    appendChild(child) { this.children.push(child); } };
}

function load(file, Plugins, globals = {}) {
  const ids = {};
  const document = { body: element('body'), addEventListener() {},
    getElementById: (id) => ids[id] || (ids[id] = element('#' + id)),
    createElement: (tag) => (globals.create && globals.create(tag)) || element(tag) };
  const window = vm.createContext({ document, URL, Promise, DOMException, Event,
    navigator: {}, Capacitor: { Plugins }, ...globals });
  window.window = window;
  vm.runInContext(fs.readFileSync(`${__dirname}/../../main/assets/${file}`, 'utf8'), window);
  return { window, $: document.getElementById };
}

test('W1 the bundled page sets, opens and forgets the company and opens handed links', async () => {
  const { Plugins, calls, listeners } = plugins({
    'FullbackCompany.get': { url: '' },
    'FullbackCompany.set': (o) => (o.url ? Promise.resolve() : Promise.reject(new Error('bad address'))),
    'FullbackNative.takeLink': { url: 'fullback://open?path=%2Fmy%2Ftasks%2F3' },
    'App.getLaunchUrl': { url: 'fullback://open?path=%2Fmy%2Fcalls%3Fc%3D1' },
  });
  const { window, $ } = load('public/app.js', Plugins);
  await flush();
  assert.equal($('form').hidden, false);
  assert.equal($('company').hidden, true);
  $('address').value = ' ';
  await $('form').onsubmit({ preventDefault() {} });
  assert.equal($('error').textContent, 'bad address');
  $('address').value = 'https://acme.example ';
  await $('form').onsubmit({ preventDefault() {} });
  await window.__fullbackApp.takeLink();
  listeners.appUrlOpen({ url: 'fullback://open?path=%2Fmy%2Fchat' });
  assert.deepEqual(calls.filter((c) => !c.endsWith('get')), [
    'App.getLaunchUrl', 'FullbackNative.openPage {"path":"/my/calls?c=1"}',
    'FullbackCompany.set {"url":""}', 'FullbackCompany.set {"url":"https://acme.example"}', 'FullbackNative.takeLink',
    'FullbackNative.openPage {"path":"/my/tasks/3"}', 'FullbackNative.openPage {"path":"/my/chat"}']);

  const saved = plugins({ 'FullbackCompany.get': { url: 'https://acme.example', name: 'Acme' } });
  const { $: page } = load('public/app.js', saved.Plugins);
  await flush();
  assert.equal(page('form').hidden, true);
  assert.equal(page('name').textContent, 'Acme (https://acme.example)');
  page('open').onclick();
  page('forget').onclick();
  assert.deepEqual(saved.calls.slice(-2), ['FullbackNative.openPage {"path":"/my/start"}', 'FullbackCompany.clear']);
});

test('W2 shell.js adds the bar home and the page back step', () => {
  const { Plugins, calls } = plugins({});
  const history = { length: 1, back: () => calls.push('back') };
  const { window } = load('shell.js', Plugins, { __fbNativeShell: true, history });
  window.document.body.children[0].children[0].onclick();
  assert.equal(window.__fbBack(), '');
  history.length = 2;
  assert.equal(window.__fbBack(), '1');
  assert.deepEqual(calls, ['FullbackNative.goHome', 'back']);
});

test('W2 screenshare.js gives the page getDisplayMedia from FullbackScreen', async () => {
  let refuse = false;
  const { Plugins, calls, listeners } = plugins({
    'FullbackScreen.start': () => (refuse ? Promise.reject(new Error('DENIED')) : Promise.resolve()) });
  const canvas = () => ({ getContext: () => ({ drawImage: (img) => calls.push('draw ' + img.src) }),
    captureStream: () => ({ getVideoTracks() { return [this.track]; },
      track: { stop: () => calls.push('track stop'), dispatchEvent: (e) => calls.push('track ' + e.type) } }) });
  const Image = class { set src(v) { this.url = v; this.onload(); } get src() { return this.url; } };
  const navigator = { mediaDevices: {} };
  load('screenshare.js', Plugins, { navigator, Image, create: (tag) => tag === 'canvas' && canvas() });

  const stream = await navigator.mediaDevices.getDisplayMedia({ video: true });
  listeners.frame({ data: 'AA', w: 4, h: 2 });
  stream.getVideoTracks()[0].stop();
  assert.deepEqual(calls, ['FullbackScreen.start', 'draw data:image/jpeg;base64,AA', 'remove frame',
    'remove stopped', 'track stop', 'track ended', 'FullbackScreen.stop']);

  calls.length = 0;
  await navigator.mediaDevices.getDisplayMedia({ video: true });
  listeners.stopped({ reason: 'ended' });
  assert.deepEqual(calls.slice(-2), ['track stop', 'track ended']);
  refuse = true;
  await assert.rejects(navigator.mediaDevices.getDisplayMedia({ video: true }), { name: 'NotAllowedError' });
});
