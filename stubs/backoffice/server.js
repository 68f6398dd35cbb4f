// Stand-in for the price back office (a server outside this project) that the app's scripts
// src/main/assets/system-integration.js and source-tag-integration.js work against. It serves the
// pages and endpoints those scripts and SystemWebController use: the login page with a session
// cookie, the home page /Admin/Index/index with the price form AppForm, the variety and partner
// searches, the partner add used by the source tag, the price save /Admin/PriceInfo/add with its
// accept and reject receipts, and logout. Node's http module only; data lives in memory.
'use strict';
const http = require('http');
const crypto = require('crypto');

const COOKIE = 'PHPSESSID';

function escapeHtml(value) {
  return String(value).replace(/[&<>"']/g, (c) => `&#${c.charCodeAt(0)};`);
}

function createBackOffice({
  users = { operator: 'secret' },
  categories = { 0: '荔枝', 1: '龙眼' },
  priceTypes = { 3: '批发价' },
  varieties = [],
  partners = [],
} = {}) {
  const sessions = new Map();
  const state = {
    varieties: varieties.map((v) => ({ ...v })),
    partners: partners.map((p) => ({ ...p })),
    prices: [],
  };
  let nextId = 1000;

  function session(request) {
    const header = request.headers.cookie || '';
    for (const part of header.split(';')) {
      const [name, ...rest] = part.trim().split('=');
      if (name === COOKIE && sessions.has(rest.join('='))) return rest.join('=');
    }
    return null;
  }

  function send(response, status, type, body, headers = {}) {
    response.writeHead(status, { 'Content-Type': type, 'Cache-Control': 'no-store', ...headers });
    response.end(body);
  }

  const json = (response, value) => send(response, 200, 'application/json; charset=utf-8', JSON.stringify(value));
  const redirect = (response, location, headers = {}) => send(response, 302, 'text/plain', '', { Location: location, ...headers });

  function loginPage(error) {
    return `<!doctype html><html><head><meta charset="UTF-8"><title>后台登录</title></head><body>
<form id="loginForm" method="post" action="/Admin/Public/login">
${error ? `<p class="error">${escapeHtml(error)}</p>` : ''}
<input name="username" id="username"><input type="password" name="password" id="password">
<button type="submit">登录</button></form></body></html>`;
  }

  function homePage(user) {
    const options = (table) => Object.entries(table)
      .map(([value, label]) => `<option value="${escapeHtml(value)}">${escapeHtml(label)}</option>`).join('');
    return `<!doctype html><html><head><meta charset="UTF-8"><title>价格管理后台</title></head><body>
<div class="nav"><span>${escapeHtml(user)}</span><a href="/Admin/Public/logout">退出</a></div>
<form id="AppForm" method="post" action="/Admin/PriceInfo/add">
<select name="type" id="typeid">${options(categories)}</select>
<select name="price_type" id="pricetypeid">${options(priceTypes)}</select>
<input type="hidden" name="product_type" id="pnameid"><input name="pname" id="pname">
<input type="hidden" name="partner_id" id="nameid"><input name="name" id="name">
<input type="date" name="pricedate"><input name="high_price" id="hprice"><input name="low_price" id="lprice">
<input name="s_price" id="sprice"><button type="submit">保存</button></form></body></html>`;
  }

  function readBody(request) {
    return new Promise((resolve, reject) => {
      const chunks = [];
      request.on('data', (chunk) => chunks.push(chunk));
      request.on('end', () => resolve(new URLSearchParams(Buffer.concat(chunks).toString('utf8'))));
      request.on('error', reject);
    });
  }

  const price = (text) => (/^\d+(\.\d{1,2})?$/.test(text) ? Number(text) : NaN);

  function savePrice(form) {
    const fields = Object.fromEntries(['type', 'price_type', 'product_type', 'partner_id', 'pricedate',
      'high_price', 'low_price', 's_price'].map((name) => [name, (form.get(name) || '').trim()]));
    if (!(fields.type in categories)) return { status: 0, msg: '水果类别不存在' };
    if (!(fields.price_type in priceTypes)) return { status: 0, msg: '价格类型不存在' };
    const variety = state.varieties.find((v) => String(v.id) === fields.product_type);
    if (!variety || String(variety.type) !== fields.type) return { status: 0, msg: '品种不存在或不属于该类别' };
    if (!state.partners.some((p) => String(p.id) === fields.partner_id)) return { status: 0, msg: '收购商不存在' };
    const date = new Date(`${fields.pricedate}T00:00:00Z`);
    if (!/^\d{4}-\d{2}-\d{2}$/.test(fields.pricedate) || Number.isNaN(date.getTime()) ||
      date.toISOString().slice(0, 10) !== fields.pricedate) return { status: 0, msg: '报价日期格式错误' };
    const [high, low, sale] = [fields.high_price, fields.low_price, fields.s_price].map(price);
    if (![high, low, sale].every((value) => value > 0)) return { status: 0, msg: '价格必须为正数' };
    if (low > high || sale < low || sale > high) return { status: 0, msg: '价格区间不正确' };
    const duplicate = state.prices.some((p) => p.product_type === fields.product_type &&
      p.partner_id === fields.partner_id && p.pricedate === fields.pricedate && p.price_type === fields.price_type);
    if (duplicate) return { status: 0, msg: '该收购商当日此品种的报价已存在' };
    const id = String(++nextId);
    state.prices.push({ id, ...fields });
    return { status: 1, msg: '保存成功', id };
  }

  function addPartner(form) {
    const name = (form.get('name') || '').trim();
    const city = (form.get('city') || '').trim();
    if (!name || name.length > 100) return { status: 0, msg: '收购商名称不能为空' };
    if (state.partners.some((p) => p.name === name)) return { status: 0, msg: '收购商名称已存在' };
    const id = String(++nextId);
    state.partners.push({ id, name, city });
    return { status: 1, msg: '添加成功', id };
  }

  async function handle(request, response) {
    const url = new URL(request.url, 'http://stand-in');
    const path = url.pathname.replace(/\/$/, '');
    const user = session(request);
    if (path === '/Admin/Public/login') {
      if (request.method !== 'POST') return send(response, 200, 'text/html; charset=utf-8', loginPage(''));
      const form = await readBody(request);
      const name = form.get('username') || '';
      if (!Object.hasOwn(users, name) || users[name] !== form.get('password')) {
        return send(response, 200, 'text/html; charset=utf-8', loginPage('用户名或密码错误'));
      }
      const id = crypto.randomBytes(16).toString('hex');
      sessions.set(id, name);
      return redirect(response, '/Admin/Index/index', { 'Set-Cookie': `${COOKIE}=${id}; Path=/; HttpOnly` });
    }
    if (path === '/Admin/Public/logout') {
      if (user) sessions.delete(user);
      return redirect(response, '/Admin/Public/login', { 'Set-Cookie': `${COOKIE}=; Path=/; Max-Age=0` });
    }
    // Every other page and endpoint needs a session; without one the back office sends the login page.
    if (!user) return redirect(response, '/Admin/Public/login');
    if (path === '/Admin/Index/index' && request.method === 'GET') {
      return send(response, 200, 'text/html; charset=utf-8', homePage(sessions.get(user)));
    }
    if (request.method !== 'POST') return send(response, 404, 'text/plain', 'Not found');
    const form = await readBody(request);
    if (path === '/Admin/ProductInfo/Search') {
      const type = form.get('type') || '';
      const query = (form.get('pname') || '').trim();
      return json(response, state.varieties
        .filter((v) => String(v.type) === type && v.name.includes(query))
        .map((v) => ({ id: String(v.id), name: v.name })));
    }
    if (path === '/Admin/PartnerInfo/Search') {
      const query = (form.get('name') || '').trim();
      return json(response, state.partners
        .filter((p) => p.name.includes(query))
        .map((p) => ({ id: String(p.id), name: p.name, city: p.city || '' })));
    }
    if (path === '/Admin/PartnerInfo/add') return json(response, addPartner(form));
    if (path === '/Admin/PriceInfo/add') return json(response, savePrice(form));
    return send(response, 404, 'text/plain', 'Not found');
  }

  const server = http.createServer((request, response) => {
    handle(request, response).catch((error) => send(response, 500, 'text/plain', String(error)));
  });
  return {
    state,
    sessions,
    listen(port = 0) {
      return new Promise((resolve) => server.listen(port, '127.0.0.1', () => {
        resolve(`http://127.0.0.1:${server.address().port}`);
      }));
    },
    close: () => new Promise((resolve) => server.close(resolve)),
  };
}

module.exports = { createBackOffice };

