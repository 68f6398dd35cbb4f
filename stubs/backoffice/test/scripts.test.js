// The back-office scripts in src/main/assets, installed by SystemWebController's own install script
// (read from the Kotlin source) into pages of the stand-in back office (../server.js) held by jsdom.
'use strict';
const test = require('node:test');
const assert = require('node:assert');
const fs = require('fs');
const path = require('path');
const { JSDOM, CookieJar } = require('jsdom');
const { createBackOffice } = require('../server.js');

const ROOT = path.resolve(__dirname, '../../..');
const ORIGIN = 'https://backend.example';
const read = (file) => fs.readFileSync(path.join(ROOT, file), 'utf8');
const controller = read('src/main/java/com/teldavo/lychee/integration/SystemWebController.kt');
const template = controller.match(/val install = """\n([\s\S]*?)"""\.trimIndent\(\)/)[1];

// A browser for the WebView: one cookie jar, pages at the controller's origin, requests sent to
// the stand-in.
class Browser {
  constructor(base) {
    this.base = base;
    this.jar = new CookieJar();
    this.messages = [];
  }

  async fetch(url, init = {}) {
    let current = new URL(url, ORIGIN).href;
    let method = init.method || 'GET';
    let body = init.body;
    for (let hop = 0; hop < 5; hop++) {
      const response = await fetch(current.replace(ORIGIN, this.base), {
        method, body, redirect: 'manual',
        headers: { ...init.headers, Cookie: this.jar.getCookieStringSync(current) },
      });
      response.headers.getSetCookie().forEach((cookie) => this.jar.setCookieSync(cookie, current));
      if (![301, 302, 303].includes(response.status)) {
        const text = await response.text();
        return { status: response.status, url: current, text: async () => text };
      }
      current = new URL(response.headers.get('location'), current).href;
      method = 'GET';
      body = undefined;
    }
    throw new Error('too many redirects');
  }

  async open(url, init) {
    const response = await this.fetch(url, init);
    this.dom = new JSDOM(await response.text(), { url: response.url, runScripts: 'outside-only' });
    this.window = this.dom.window;
    this.window.fetch = (target, options) => this.fetch(target, options);
    return this.window.location.pathname;
  }

  async login(password = 'secret') {
    const form = this.window.document.getElementById('loginForm');
    form.elements.username.value = 'operator';
    form.elements.password.value = password;
    const body = new URLSearchParams(new this.window.FormData(form)).toString();
    return this.open(form.action, {
      method: 'POST', body, headers: { 'Content-Type': 'application/x-www-form-urlencoded' },
    });
  }

  // SystemWebController.installScript with DEBUG builds' config.
  install() {
    const bridge = 'TeldavoBridge_test';
    this.window[bridge] = { postMessage: (raw) => this.messages.push(JSON.parse(raw)) };
    const script = template
      .replace('${JSONObject.quote(bridgeName)}', () => JSON.stringify(bridge))
      .replace('$sourceTagScript', () => read('src/main/assets/source-tag-integration.js'))
      .replace('$script', () => read('src/main/assets/system-integration.js'))
      .replace('${BuildConfig.APPLE_SYSTEM_TEST}', 'false')
      .replace('${BuildConfig.DEBUG}', 'true');
    return this.window.eval(script);
  }

  // SystemWebController.dispatch: the command it evaluates, then the request's last message.
  async request(kind, args = {}) {
    const token = `token-${kind}-${this.messages.length}`;
    const payload = JSON.stringify({ ...args, requestId: `request-${token}`, kind, token });
    const started = this.window.eval(
      `(function(){if(!window.__TeldavoSystemRuntime)return 'missing';return window.__TeldavoSystemRuntime.execute(${payload}) ? 'started' : 'rejected';})();`,
    );
    assert.strictEqual(started, 'started');
    const terminal = { session: 'session', submit: 'submit', 'form-diagnose': 'form-structure' }[kind] || 'lookup';
    for (let wait = 0; wait < 200; wait++) {
      const events = this.messages.filter((m) => m.token === token);
      const last = events.find((m) => m.event === terminal);
      if (last) {
        assert.strictEqual(last.requestId, `request-${token}`);
        assert.strictEqual(last.kind, kind);
        return { ...last, events: events.map((m) => m.event) };
      }
      await new Promise((resolve) => setTimeout(resolve, 20));
    }
    throw new Error(`no ${terminal} message for ${kind}`);
  }
}

async function withOffice(run) {
  const office = createBackOffice({
    varieties: [{ id: '7', type: 0, name: '桂味' }, { id: '9', type: 0, name: '桂味' }, { id: '12', type: 1, name: '桂味' }],
    partners: [{ id: '8', name: '爬虫测试-深圳', city: '深圳' }],
  });
  const browser = new Browser(await office.listen());
  try {
    assert.strictEqual(await browser.open('/Admin/Index/index'), '/Admin/Public/login');
    assert.strictEqual(browser.install(), 'untrusted');
    assert.strictEqual(await browser.login(), '/Admin/Index/index');
    assert.strictEqual(browser.install(), 'ready');
    await run(browser, office);
  } finally {
    browser.window.close();
    await office.close();
  }
}

const approved = {
  category: 0, priceType: 3, varietyId: '9', varietyName: '桂味', partnerId: '8',
  partnerName: '爬虫测试-深圳', priceDate: '2026-10-03', highPricePerJin: '19.00',
  lowPricePerJin: '17.50', salePricePerJin: '18.50',
};

test('a session check reports logged out after the session ends, and logged in after login', () => withOffice(async (browser) => {
  assert.strictEqual((await browser.request('session')).loggedIn, true);
  const logout = browser.window.__TeldavoSystemRuntime.observedLogoutUrl();
  assert.strictEqual(logout, `${ORIGIN}/Admin/Public/logout`);
  await browser.fetch(logout);
  const ended = await browser.request('session');
  assert.deepStrictEqual([ended.loggedIn, ended.loginRequired], [false, true]);
  await browser.open('/Admin/Index/index');
  assert.strictEqual(await browser.login(), '/Admin/Index/index');
  browser.install();
  const renewed = await browser.request('session');
  assert.deepStrictEqual([renewed.loggedIn, renewed.message], [true, '后台已登录']);
}));

test('variety and partner searches return the back office options', () => withOffice(async (browser) => {
  const varieties = await browser.request('variety', { category: 0, query: '桂味' });
  assert.strictEqual(varieties.error, null);
  assert.deepStrictEqual(varieties.options.map((o) => [o.id, o.name]), [['7', '桂味'], ['9', '桂味']]);
  const partners = await browser.request('partner', { query: '深圳' });
  assert.deepStrictEqual(partners.options, [{ id: '8', name: '爬虫测试-深圳', detail: '深圳' }]);
}));

test('the source tag partner is found, or added once when missing', () => withOffice(async (browser, office) => {
  const found = await browser.request('source-partner', { payload: { partnerName: '爬虫测试-深圳', sourceCity: '深圳市' } });
  assert.deepStrictEqual(found.options.map((o) => o.id), ['8']);
  const added = await browser.request('source-partner', { payload: { partnerName: '爬虫测试-广州', sourceCity: '广州市' } });
  const again = await browser.request('source-partner', { payload: { partnerName: '爬虫测试-广州', sourceCity: '广州' } });
  assert.deepStrictEqual(added.options, again.options);
  assert.deepStrictEqual(office.state.partners.filter((p) => p.name === '爬虫测试-广州').map((p) => [p.id, p.city]),
    [[added.options[0].id, '广州']]);
  const foreign = await browser.request('source-partner', { payload: { partnerName: '某商户', sourceCity: '广州' } });
  assert.strictEqual(foreign.options.length, 0);
  assert.match(foreign.error, /来源标签无效/);
}));

test('an approved price fills the form, is saved, and reports SUCCESS with its receipt', () => withOffice(async (browser, office) => {
  const result = await browser.request('submit', { payload: approved });
  assert.deepStrictEqual([result.events, result.outcome, result.message], [['sending', 'submit'], 'SUCCESS', '保存成功']);
  const saved = office.state.prices;
  assert.strictEqual(saved.length, 1);
  assert.deepStrictEqual(saved[0], {
    id: saved[0].id, type: '0', price_type: '3', product_type: '9', partner_id: '8',
    pricedate: '2026-10-03', high_price: '19.00', low_price: '17.50', s_price: '18.50',
  });
  const evidence = JSON.parse(result.evidence);
  assert.deepStrictEqual([evidence.phase, evidence.saveRequestInvoked, evidence.httpStatus, evidence.responseUrl],
    ['save-response', true, 200, `${ORIGIN}/Admin/PriceInfo/add`]);
  assert.deepStrictEqual(evidence.receipt, { status: 1, message: '保存成功', id: saved[0].id });
  const form = browser.window.document.getElementById('AppForm');
  assert.deepStrictEqual([form.elements.pname.value, form.elements.name.value], ['桂味', '爬虫测试-深圳']);
}));

test('a rejected save reports FAILED with the back office message; a bad form value is not sent', () => withOffice(async (browser, office) => {
  await browser.request('submit', { payload: approved });
  const duplicate = await browser.request('submit', { payload: { ...approved, salePricePerJin: '18.00' } });
  assert.deepStrictEqual([duplicate.outcome, duplicate.message], ['FAILED', '该收购商当日此品种的报价已存在']);
  assert.deepStrictEqual(JSON.parse(duplicate.evidence).receipt, { status: 0, message: '该收购商当日此品种的报价已存在' });
  const range = await browser.request('submit', { payload: { ...approved, priceDate: '2026-10-04', lowPricePerJin: '20' } });
  assert.deepStrictEqual([range.outcome, range.message], ['FAILED', '价格区间不正确']);
  const unknownType = await browser.request('submit', { payload: { ...approved, priceType: 5 } });
  assert.strictEqual(unknownType.outcome, 'NOT_SENT');
  assert.strictEqual(JSON.parse(unknownType.evidence).saveRequestInvoked, false);
  const missing = await browser.request('submit', { payload: { ...approved, varietyId: '' } });
  assert.strictEqual(missing.outcome, 'NOT_SENT');
  assert.strictEqual(office.state.prices.length, 1);
}));

test('requests without a session report that login is required', () => withOffice(async (browser, office) => {
  office.sessions.clear();
  const search = await browser.request('variety', { category: 0, query: '桂味' });
  assert.deepStrictEqual([search.options, search.loginRequired], [[], true]);
  const result = await browser.request('submit', { payload: approved });
  assert.deepStrictEqual([result.outcome, result.loginRequired], ['LOGIN_REQUIRED', true]);
  assert.strictEqual(office.state.prices.length, 0);
}));

test('form diagnosis reports the price form, and cancelled or closed requests stay silent', () => withOffice(async (browser) => {
  const structure = await browser.request('form-diagnose');
  const diagnostics = JSON.parse(structure.evidence).formDiagnostics;
  assert.deepStrictEqual([structure.ok, diagnostics.reason, diagnostics.eligible, diagnostics.candidates[0].match],
    [true, 'ready', 1, 'explicit-add-action']);
  assert.strictEqual(diagnostics.diagnosis.logoutEntryAvailable, true);
  const form = browser.window.document.getElementById('AppForm');
  form.setAttribute('action', '/Admin/PriceInfo/other');
  const mismatched = await browser.request('submit', { payload: approved });
  assert.strictEqual(mismatched.outcome, 'NOT_SENT');
  assert.strictEqual(JSON.parse(mismatched.evidence).formDiagnostics.reason, 'form-action-mismatch');
  form.setAttribute('action', '/Admin/PriceInfo/add');
  const runtime = browser.window.__TeldavoSystemRuntime;
  const before = browser.messages.length;
  const settle = () => new Promise((resolve) => setTimeout(resolve, 300));
  runtime.execute({ requestId: 'r-diagnose', kind: 'form-diagnose', token: 't-diagnose' });
  runtime.cancelFormDiagnosis('t-diagnose');
  runtime.execute({ requestId: 'r-source', kind: 'source-partner', token: 't-source', payload: { partnerName: '爬虫测试-佛山' } });
  runtime.cancelSourcePartner('t-source');
  await settle();
  assert.strictEqual(browser.messages.length, before);
  runtime.execute({ requestId: 'r-variety', kind: 'variety', token: 't-variety', category: 0, query: '' });
  runtime.close();
  assert.strictEqual(runtime.execute({ requestId: 'r-late', kind: 'session', token: 't-late' }), false);
  await settle();
  assert.strictEqual(browser.messages.length, before);
}));
