// The back-office adapter. SystemWebController's install script runs this on the back office's home
// page (/Admin/Index/index) and calls TeldavoSystemIntegration.createRuntime({window, config, emit}).
// The runtime takes the controller's requests through execute(request) and answers each with one
// message through emit, carrying the request's requestId, kind and token:
//   session        -> {event: "session", loggedIn, loginRequired, message}
//   variety        -> {event: "lookup", options: [{id, name, detail}], error, loginRequired}
//   partner        -> the same, from the partner search
//   source-partner -> the same, for the source tag partner (TeldavoSourceTag.ensure)
//   submit         -> {event: "sending", message} before the save request, then
//                     {event: "submit", outcome, message, evidence, loginRequired}
//   form-diagnose  -> {event: "form-structure", ok, message, evidence}
var TeldavoSystemIntegration = (function () {
    'use strict';

    var LOGIN_PATH = '/admin/public/login';
    var ADD_PATH = '/Admin/PriceInfo/add';
    var VARIETY_PATH = '/Admin/ProductInfo/Search';
    var PARTNER_PATH = '/Admin/PartnerInfo/Search';
    // The price form's saved fields in fill order, each display field just before its hidden id.
    var FIELDS = [
        'type', 'price_type', 'pname', 'product_type', 'name', 'partner_id',
        'pricedate', 'high_price', 'low_price', 's_price'
    ];
    var SELECT_FIELDS = ['type', 'price_type'];
    var DISPLAY_FIELDS = ['pname', 'name'];
    var SAMPLING_LIMIT_MS = 3000;
    var SUCCESS_TEXT =
        /(?:保存|添加|录入|操作|提交)(?:数据)?成功|数据(?:保存|添加|录入)成功|^\s*成功(?:[！!。.,，；;\s]|$)/;

    function text(value) {
        return value === undefined || value === null ? '' : String(value).trim();
    }

    function positive(value) {
        return value === true || value === 1 ||
            (typeof value === 'string' && ['1', 'true', 'success', 'ok'].indexOf(value) >= 0);
    }

    function fieldLabel(name) {
        return DISPLAY_FIELDS.indexOf(name) >= 0 ? name : '[name="' + name + '"]';
    }

    function createRuntime(options) {
        var window = options.window;
        var document = window.document;
        var config = options.config || {};
        var emit = options.emit;
        var fetch = window.fetch;
        var operations = {};
        var closed = false;

        function send(operation, request, event, fields, terminal) {
            if (closed || operation.cancelled) return;
            if (terminal) delete operations[request.token];
            var message = {
                event: event,
                requestId: request.requestId,
                kind: request.kind,
                token: request.token
            };
            Object.keys(fields).forEach(function (key) { message[key] = fields[key]; });
            emit(message);
        }

        function pathOf(url) {
            try {
                return new window.URL(url, window.location.href).pathname.toLowerCase().replace(/\/$/, '');
            } catch (ignored) {
                return '';
            }
        }

        function loginPage() {
            return document.querySelector('input[type="password"]') !== null;
        }

        function post(path, params) {
            var target = window.location.origin + path;
            var body = params.map(function (pair) {
                return encodeURIComponent(pair[0]) + '=' + encodeURIComponent(pair[1]);
            }).join('&');
            return Promise.resolve().then(function () {
                return fetch.call(window, target, {
                    method: 'POST',
                    credentials: 'same-origin',
                    cache: 'no-store',
                    headers: {
                        'Content-Type': 'application/x-www-form-urlencoded; charset=UTF-8',
                        'X-Requested-With': 'XMLHttpRequest',
                        'Accept': 'application/json, text/javascript, */*; q=0.01'
                    },
                    body: body
                });
            }).then(function (response) {
                return response.text().then(function (responseText) {
                    return { httpStatus: response.status, url: String(response.url || target), body: responseText };
                });
            });
        }

        // The back office answers a request without a session with its login page.
        function loginResponse(response) {
            return pathOf(response.url) === LOGIN_PATH ||
                /<input[^>]*type\s*=\s*["']?password/i.test(response.body);
        }

        function parse(body) {
            try {
                return JSON.parse(body);
            } catch (ignored) {
                return undefined;
            }
        }

        function search(path, params) {
            return post(path, params).then(function (response) {
                if (loginResponse(response)) {
                    return { options: [], error: '后台登录已失效，请重新登录', loginRequired: true };
                }
                var data = parse(response.body);
                var list = Array.isArray(data) ? data : data && Array.isArray(data.data) ? data.data : null;
                if (response.httpStatus < 200 || response.httpStatus > 299 || !list) {
                    return {
                        options: [],
                        error: '后台字典返回无法识别（HTTP ' + response.httpStatus + '）',
                        loginRequired: false
                    };
                }
                var found = [];
                list.forEach(function (item) {
                    if (!item || typeof item !== 'object') return;
                    var option = { id: text(item.id), name: text(item.name), detail: text(item.city) };
                    if (option.id && option.name) found.push(option);
                });
                return { options: found, error: null, loginRequired: false };
            }, function (error) {
                return { options: [], error: '后台字典查询失败：' + text(error && error.message), loginRequired: false };
            });
        }

        // Reads a save receipt ({status, msg, id}). Only a positive status is a success and only a
        // status of false or 0 with a message that reads as no success is a rejection; any doubt
        // is UNKNOWN.
        function judge(response) {
            if (loginResponse(response)) {
                return { outcome: 'LOGIN_REQUIRED', message: '后台登录已失效，本条未保存，请重新登录', receipt: null };
            }
            var data = parse(response.body);
            if (response.httpStatus < 200 || response.httpStatus > 299 ||
                !data || typeof data !== 'object' || Array.isArray(data)) {
                return {
                    outcome: 'UNKNOWN',
                    message: '后台返回无法确认保存结果（HTTP ' + response.httpStatus + '），请到后台核验，不能自动重试',
                    receipt: null
                };
            }
            var receipt = {
                status: data.status,
                message: data.msg !== undefined ? data.msg : data.message !== undefined ? data.message : data.info
            };
            if (data.success !== undefined) receipt.success = data.success;
            if (data.id !== undefined) receipt.id = data.id;
            var message = typeof receipt.message === 'string' ? receipt.message.trim() : '';
            var rejected = receipt.status === false || receipt.status === 0;
            if (positive(receipt.status) && receipt.success !== false) {
                return { outcome: 'SUCCESS', message: message || '保存成功', receipt: receipt };
            }
            if (rejected && message && !positive(receipt.success) && !SUCCESS_TEXT.test(message)) {
                return { outcome: 'FAILED', message: message, receipt: receipt };
            }
            return { outcome: 'UNKNOWN', message: '后台回执无法确认保存结果，请到后台核验，不能自动重试', receipt: receipt };
        }

        function addRecord(path, params) {
            return post(path, params).then(function (response) {
                var verdict = judge(response);
                return {
                    error: verdict.outcome === 'SUCCESS' ? null : verdict.message,
                    loginRequired: verdict.outcome === 'LOGIN_REQUIRED'
                };
            }, function (error) {
                return { error: '后台新建请求失败：' + text(error && error.message), loginRequired: false };
            });
        }

        function visible(element) {
            if (!element.isConnected) return false;
            for (var node = element; node && node.nodeType === 1; node = node.parentElement) {
                if (node.hidden) return false;
                var style = window.getComputedStyle(node);
                if (style.display === 'none' || style.visibility === 'hidden') return false;
            }
            return true;
        }

        function jqueryEvents(element) {
            var jquery = window.jQuery;
            if (!jquery || typeof jquery._data !== 'function') return {};
            try {
                return jquery._data(element, 'events') || {};
            } catch (ignored) {
                return {};
            }
        }

        function jqueryData(element, key) {
            var jquery = window.jQuery;
            try {
                return jquery && typeof jquery.data === 'function' ? jquery.data(element, key) : undefined;
            } catch (ignored) {
                return undefined;
            }
        }

        // Every handler that can send the form, with the source it was found through.
        function bindings(form) {
            var found = [];
            var buttons = Array.prototype.filter.call(
                form.querySelectorAll('button, input[type="submit"]'),
                function (button) { return (button.type || '').toLowerCase() === 'submit'; }
            );
            function add(source, handler) {
                if (typeof handler === 'function') found.push({ source: source, handler: handler });
            }
            function direct(element, type, source) {
                (jqueryEvents(element)[type] || []).forEach(function (entry) {
                    if (!entry.selector) add(source, entry.handler);
                });
            }
            direct(form, 'submit', 'formSubmit');
            add('inlineSubmit', form.onsubmit);
            var validator = jqueryData(form, 'validator');
            add('validatorSubmitHandler', validator && validator.settings && validator.settings.submitHandler);
            var bootstrap = jqueryData(form, 'bootstrapValidator');
            add('bootstrapValidatorSubmitHandler', bootstrap && bootstrap.options && bootstrap.options.submitHandler);
            for (var node = form.parentNode; node; node = node.parentNode) {
                var events = jqueryEvents(node);
                (events.submit || []).forEach(function (entry) {
                    if (!entry.selector) add('ancestorDirectSubmit', entry.handler);
                    else if (safeMatches(form, entry.selector)) add('delegatedSubmit', entry.handler);
                });
                (events.click || []).forEach(function (entry) {
                    buttons.forEach(function (button) {
                        if (!entry.selector) add('ancestorDirectClick', entry.handler);
                        else if (safeMatches(button, entry.selector)) add('delegatedClick', entry.handler);
                    });
                });
            }
            buttons.forEach(function (button) {
                add('buttonInlineClick', button.onclick);
                direct(button, 'click', 'buttonClick');
            });
            return found;
        }

        function safeMatches(element, selector) {
            try {
                return element.matches(selector);
            } catch (ignored) {
                return false;
            }
        }

        function summarize(binding) {
            var source;
            try {
                source = Function.prototype.toString.call(binding.handler);
            } catch (ignored) {
                source = '';
            }
            if (!source || /\[native code\]/.test(source)) {
                return { source: binding.source, reason: 'ajax-binding-unreadable', unreadable: true };
            }
            var summary = {
                source: binding.source,
                directAppAjax: /(?:\$|jQuery)\.App\.ajax\s*\(/.test(source),
                globalAppAjax: /(?:^|[^.\w$])App\.ajax\s*\(/.test(source),
                standardAjax: /(?:\$|jQuery)\.(?:ajax|post)\s*\(/.test(source),
                fixedAdd: /\/Admin\/PriceInfo\/add\b/i.test(source),
                serialize: /\.serialize(?:Array)?\s*\(/.test(source),
                fatal: false
            };
            summary.verified = (summary.directAppAjax || summary.globalAppAjax || summary.standardAjax) &&
                summary.fixedAdd && summary.serialize;
            summary.reason = summary.verified ? 'verified' : 'ajax-binding-unverified';
            return summary;
        }

        // One form's record for the diagnostics; its rejections go to `rejected`.
        function inspectForm(form, index, rejected) {
            var item = { index: index, visible: visible(form) };
            var failures = [];
            function reject(reason, field) {
                failures.push({ index: index, reason: reason, fatal: true, field: field });
            }
            if (!item.visible) reject('hidden-or-detached');
            FIELDS.forEach(function (name) {
                var matches = form.querySelectorAll('[name="' + name + '"]');
                var element = matches[0];
                if (matches.length === 0) reject('missing-field', fieldLabel(name));
                else if (matches.length > 1) reject('duplicate-field', fieldLabel(name));
                else if (DISPLAY_FIELDS.indexOf(name) >= 0 &&
                    (element.id !== name || document.querySelectorAll('#' + name).length !== 1)) {
                    reject('duplicate-or-mismatched-display-field', '#' + name);
                } else if (SELECT_FIELDS.indexOf(name) >= 0 && element.tagName !== 'SELECT') {
                    reject('select-control-mismatch', fieldLabel(name));
                } else if (SELECT_FIELDS.indexOf(name) < 0 && element.tagName !== 'INPUT') {
                    reject('field-identity-mismatch', fieldLabel(name));
                }
            });
            item.fieldsComplete = failures.length === (item.visible ? 0 : 1);
            item.method = (form.getAttribute('method') || 'get').toLowerCase();
            if (item.method !== 'post') reject('form-method-mismatch');
            var action = text(form.getAttribute('action'));
            var actionUrl;
            try {
                actionUrl = new window.URL(action, window.location.href);
            } catch (ignored) {
                actionUrl = null;
            }
            if (!action || action === '#' || /^javascript:/i.test(action)) {
                item.actionKind = 'placeholder';
                item.actionPath = window.location.pathname;
            } else if (actionUrl && actionUrl.origin === window.location.origin &&
                actionUrl.pathname.replace(/\/$/, '').toLowerCase() === ADD_PATH.toLowerCase()) {
                item.actionKind = 'explicit-add';
                item.actionPath = ADD_PATH;
            } else {
                item.actionKind = 'unverified';
                item.actionPath = actionUrl && actionUrl.origin === window.location.origin ? actionUrl.pathname : '';
                reject('form-action-mismatch');
            }
            var found = bindings(form);
            var sources = {};
            var unreadable = 0;
            item.bindingSummaries = found.map(function (binding) {
                var summary = summarize(binding);
                sources[binding.source] = (sources[binding.source] || 0) + 1;
                if (summary.unreadable) unreadable++;
                delete summary.unreadable;
                return summary;
            });
            sources.unreadableSources = unreadable;
            sources.inlineSubmitAttribute = form.hasAttribute('onsubmit');
            item.bindingSources = sources;
            var verified = item.bindingSummaries.some(function (summary) { return summary.verified; });
            item.bindingProof = verified ? 'verified'
                : found.length === 0 ? 'ajax-binding-missing'
                    : unreadable === found.length ? 'ajax-binding-unreadable' : 'ajax-binding-unverified';
            if (item.actionKind === 'explicit-add') {
                item.match = 'explicit-add-action';
            } else if (item.actionKind === 'placeholder') {
                if (verified) item.match = 'bound-ajax-submit';
                else reject(item.bindingProof);
            }
            failures.forEach(function (failure) { rejected.push(failure); });
            return item;
        }

        // The price form: the one visible form holding every price field under its expected
        // identity, posting to the add endpoint (explicitly, or by a verified Ajax binding).
        function inspectForms() {
            var forms = Array.prototype.slice.call(document.forms);
            var diagnostics = {
                reason: 'no-eligible-form', seen: forms.length, visible: 0, eligible: 0,
                candidates: [], rejected: []
            };
            var eligible = [];
            forms.forEach(function (form, index) {
                var related = form.id === 'AppForm' || FIELDS.some(function (name) {
                    return form.querySelector('[name="' + name + '"]') !== null;
                });
                if (!related) return;
                var rejected = [];
                var item = inspectForm(form, index, rejected);
                if (item.visible) diagnostics.visible++;
                if (rejected.length === 0) eligible.push(form);
                diagnostics.candidates.push(item);
                rejected.forEach(function (failure) { diagnostics.rejected.push(failure); });
            });
            diagnostics.eligible = eligible.length;
            if (eligible.length === 1) diagnostics.reason = 'ready';
            else if (eligible.length > 1) diagnostics.reason = 'multiple-eligible-forms';
            else if (diagnostics.rejected.length > 0) diagnostics.reason = diagnostics.rejected[0].reason;
            return { form: eligible.length === 1 ? eligible[0] : null, diagnostics: diagnostics };
        }

        function approvedValues(payload) {
            var high = text(payload.highPricePerJin) || text(payload.pricePerJin);
            var low = text(payload.lowPricePerJin) || text(payload.pricePerJin);
            var sale = text(payload.salePricePerJin) || text(payload.pricePerJin);
            return {
                type: text(payload.category),
                price_type: text(payload.priceType),
                pname: text(payload.varietyName),
                product_type: text(payload.varietyId),
                name: text(payload.partnerName),
                partner_id: text(payload.partnerId),
                pricedate: text(payload.priceDate),
                high_price: high,
                low_price: low,
                s_price: sale
            };
        }

        function setField(form, name, value) {
            var element = form.querySelector('[name="' + name + '"]');
            if (element.tagName === 'SELECT' && !Array.prototype.some.call(element.options, function (option) {
                return option.value === value;
            })) {
                return false;
            }
            element.value = value;
            ['input', 'change'].forEach(function (type) {
                element.dispatchEvent(new window.Event(type, { bubbles: true }));
            });
            return true;
        }

        // The form's fields as the page's own Ajax binding sends them.
        function serialize(form) {
            var jquery = window.jQuery;
            if (typeof jquery === 'function') {
                var wrapped = jquery(form);
                if (wrapped && typeof wrapped.serializeArray === 'function') {
                    return wrapped.serializeArray().map(function (field) { return [field.name, field.value]; });
                }
            }
            var pairs = [];
            Array.prototype.forEach.call(form.elements, function (element) {
                var type = (element.type || '').toLowerCase();
                if (!element.name || element.disabled || /^(submit|button|reset|file|image)$/.test(type)) return;
                if (/^(checkbox|radio)$/.test(type) && !element.checked) return;
                if (element.tagName === 'SELECT' && element.multiple) {
                    Array.prototype.forEach.call(element.selectedOptions, function (option) {
                        pairs.push([element.name, option.value]);
                    });
                } else {
                    pairs.push([element.name, element.value]);
                }
            });
            return pairs;
        }

        // Logged in when the page holds the price form and the back office still answers a
        // variety search of the form's category under the page's session.
        function session(operation, request) {
            function answer(loggedIn, loginRequired, message) {
                send(operation, request, 'session', {
                    loggedIn: loggedIn, loginRequired: loginRequired, message: message
                }, true);
            }
            if (loginPage()) return answer(false, true, '后台需要登录，请在页面完成登录');
            var form = inspectForms().form;
            if (!form) return answer(false, false, '后台首页没有可用的报价表单');
            var category = form.querySelector('[name="type"]').value;
            return search(VARIETY_PATH, [['type', category], ['pname', '']]).then(function (result) {
                if (result.loginRequired) answer(false, true, '后台会话已失效，请重新登录');
                else if (result.error !== null) answer(false, false, result.error);
                else answer(true, false, '后台已登录');
            });
        }

        function lookup(operation, request, pending) {
            return pending.then(function (result) {
                send(operation, request, 'lookup', {
                    options: result.error === null ? result.options : [],
                    error: result.error,
                    loginRequired: result.loginRequired
                }, true);
            });
        }

        function variety(operation, request) {
            return lookup(operation, request, search(VARIETY_PATH, [
                ['type', text(request.category)],
                ['pname', text(request.query)]
            ]));
        }

        function partner(operation, request) {
            return lookup(operation, request, search(PARTNER_PATH, [['name', text(request.query)]]));
        }

        function sourcePartner(operation, request) {
            return lookup(operation, request, window.TeldavoSourceTag.ensure(request.payload || {}, {
                search: search,
                post: addRecord,
                cancelled: function () { return closed || operation.cancelled; }
            }));
        }

        function submit(operation, request) {
            function finish(outcome, message, evidence) {
                var serialized = JSON.stringify(evidence);
                if (serialized.length > 4000 && evidence.receipt) {
                    evidence.receipt.message = text(evidence.receipt.message).slice(0, 500);
                    delete evidence.fields;
                    serialized = JSON.stringify(evidence);
                }
                send(operation, request, 'submit', {
                    outcome: outcome,
                    message: message,
                    evidence: serialized,
                    loginRequired: outcome === 'LOGIN_REQUIRED'
                }, true);
            }
            var values = approvedValues(request.payload || {});
            var missing = FIELDS.filter(function (name) { return !values[name]; });
            if (missing.length > 0) {
                return finish('NOT_SENT', '批准数据缺少字段：' + missing.join('、'),
                    { phase: 'preflight', saveRequestInvoked: false });
            }
            if (loginPage()) {
                return finish('LOGIN_REQUIRED', '后台需要登录，本条未发送',
                    { phase: 'preflight', saveRequestInvoked: false });
            }
            var inspection = inspectForms();
            var form = inspection.form;
            if (!form) {
                return finish('NOT_SENT', '后台首页没有可用的报价表单，本条未发送',
                    { phase: 'preflight', saveRequestInvoked: false, formDiagnostics: inspection.diagnostics });
            }
            var unset = FIELDS.filter(function (name) { return !setField(form, name, values[name]); });
            if (unset.length > 0) {
                return finish('NOT_SENT', '后台表单没有对应选项：' + unset.join('、') + '，本条未发送',
                    { phase: 'preflight', saveRequestInvoked: false, reason: 'select-control-mismatch' });
            }
            var pairs = serialize(form);
            var unverified = FIELDS.filter(function (name) {
                var sent = pairs.filter(function (pair) { return pair[0] === name; });
                return sent.length !== 1 || sent[0][1] !== values[name];
            });
            if (unverified.length > 0) {
                return finish('NOT_SENT', '表单填写后回读不一致：' + unverified.join('、') + '，本条未发送',
                    { phase: 'preflight', saveRequestInvoked: false, reason: 'ajax-serialization-unverified' });
            }
            operation.sent = true;
            send(operation, request, 'sending', { message: '正在保存：' + values.pname + ' ' + values.name }, false);
            var fields = {};
            FIELDS.forEach(function (name) { fields[name] = values[name]; });
            return post(ADD_PATH, pairs).then(function (response) {
                var verdict = judge(response);
                finish(verdict.outcome, verdict.message, {
                    phase: 'save-response',
                    saveRequestInvoked: true,
                    httpStatus: response.httpStatus,
                    responseUrl: response.url,
                    receipt: verdict.receipt,
                    fields: fields
                });
            }, function (error) {
                finish('UNKNOWN', '保存请求没有收到后台回执，可能已保存，请到后台核验，不能自动重试', {
                    phase: 'save-network-error',
                    saveRequestInvoked: true,
                    error: text(error && error.message).slice(0, 200),
                    fields: fields
                });
            });
        }

        function formDiagnose(operation, request) {
            var started = Date.now();
            function sample() {
                operation.timer = null;
                if (closed || operation.cancelled) return;
                var inspection = inspectForms();
                var sampled = Date.now() - started;
                if (!inspection.form && inspection.diagnostics.reason !== 'multiple-eligible-forms' &&
                    sampled < SAMPLING_LIMIT_MS) {
                    operation.timer = window.setTimeout(sample, 250);
                    return;
                }
                var jquery = window.jQuery;
                var diagnostics = inspection.diagnostics;
                diagnostics.diagnosis = {
                    openAddRequested: false,
                    menuAvailable: document.querySelector('a[href*="PriceInfo/add" i]') !== null,
                    menuClicked: false,
                    sampledMs: sampled,
                    samplingLimitMs: SAMPLING_LIMIT_MS,
                    blockedSaveAttempts: 0,
                    eventStoreAvailable: !!jquery && typeof jquery._data === 'function',
                    logoutEntryAvailable: observedLogoutUrl() !== '',
                    jqueryVersion: jquery && jquery.fn && typeof jquery.fn.jquery === 'string' ? jquery.fn.jquery : ''
                };
                send(operation, request, 'form-structure', {
                    ok: inspection.form !== null,
                    message: inspection.form !== null ? '报价表单结构可用' : '报价表单结构不可用：' + diagnostics.reason,
                    evidence: JSON.stringify({ phase: 'form-diagnose', formDiagnostics: diagnostics })
                }, true);
            }
            sample();
        }

        function fail(operation, request, error) {
            var message = '后台适配脚本出错：' + text(error && error.message).slice(0, 200);
            if (request.kind === 'submit') {
                send(operation, request, 'submit', {
                    outcome: operation.sent ? 'UNKNOWN' : 'NOT_SENT',
                    message: message,
                    evidence: JSON.stringify({ phase: 'script-error', saveRequestInvoked: !!operation.sent }),
                    loginRequired: false
                }, true);
            } else if (request.kind === 'session') {
                send(operation, request, 'session', { loggedIn: false, loginRequired: false, message: message }, true);
            } else if (request.kind === 'form-diagnose') {
                send(operation, request, 'form-structure', { ok: false, message: message, evidence: '' }, true);
            } else {
                send(operation, request, 'lookup', { options: [], error: message, loginRequired: false }, true);
            }
        }

        var handlers = {
            'session': session,
            'variety': variety,
            'partner': partner,
            'source-partner': sourcePartner,
            'submit': submit,
            'form-diagnose': formDiagnose
        };

        function execute(request) {
            if (closed || !request || typeof request !== 'object') return false;
            var token = text(request.token);
            var handler = Object.prototype.hasOwnProperty.call(handlers, request.kind) ? handlers[request.kind] : null;
            if (!handler || !token || !text(request.requestId) || operations[token]) return false;
            if (request.kind === 'form-diagnose' && !config.allowFormDiagnostics) return false;
            var busy = Object.keys(operations).some(function (key) { return operations[key].kind === 'submit'; });
            if (request.kind === 'submit' && busy) return false;
            var operation = { kind: request.kind, cancelled: false, sent: false, timer: null };
            operations[token] = operation;
            Promise.resolve().then(function () {
                return handler(operation, request);
            }).catch(function (error) {
                fail(operation, request, error);
            });
            return true;
        }

        function cancel(kind) {
            return function (token) {
                var operation = operations[token];
                if (!operation || operation.kind !== kind) return;
                operation.cancelled = true;
                if (operation.timer !== null) window.clearTimeout(operation.timer);
                delete operations[token];
            };
        }

        // The page's own way out of the session: a same-origin /Admin/ link ending in logout,
        // loginout, signout or exit, or "" when the page shows none.
        function observedLogoutUrl() {
            var links = document.querySelectorAll('a[href]');
            for (var i = 0; i < links.length; i++) {
                var url;
                try {
                    url = new window.URL(links[i].getAttribute('href'), window.location.href);
                } catch (ignored) {
                    continue;
                }
                if (url.origin === window.location.origin && /^\/admin\//i.test(url.pathname) &&
                    /\/(logout|loginout|signout|exit)\/?$/i.test(url.pathname)) {
                    return url.href;
                }
            }
            return '';
        }

        function close() {
            closed = true;
            Object.keys(operations).forEach(function (token) {
                var operation = operations[token];
                operation.cancelled = true;
                if (operation.timer !== null) window.clearTimeout(operation.timer);
            });
            operations = {};
        }

        return {
            execute: execute,
            cancelPrepare: cancel('apple-prepare'),
            cancelSourcePartner: cancel('source-partner'),
            cancelFormDiagnosis: cancel('form-diagnose'),
            close: close,
            observedLogoutUrl: observedLogoutUrl
        };
    }

    return { createRuntime: createRuntime };
})();
