// The source tag: the back-office partner that labels where a price was collected
// ("爬虫测试-<region>", ImportPrefillRules.sourcePartnerName). ensure() finds that partner by its
// exact name and adds it when the back office has none yet. SystemWebController's install script
// loads this before system-integration.js, which runs it for the "source-partner" request.
var TeldavoSourceTag = (function () {
    'use strict';

    var PREFIX = '爬虫测试-';
    var SEARCH_PATH = '/Admin/PartnerInfo/Search';
    var ADD_PATH = '/Admin/PartnerInfo/add';

    function text(value) {
        return value === undefined || value === null ? '' : String(value).trim();
    }

    // "广州市" gives "爬虫测试-广州"; a blank region gives no tag.
    function label(city) {
        var region = text(city).replace(/市$/, '');
        return region ? PREFIX + region : '';
    }

    function exact(options, name) {
        return options.filter(function (option) { return option.name === name; });
    }

    // payload: { partnerName, sourceCity }. io: { search(path, params), post(path, params),
    // cancelled() }; search resolves to { options, error, loginRequired }, post to the parsed
    // receipt { receipt, error, loginRequired }.
    function ensure(payload, io) {
        var name = text(payload && payload.partnerName);
        var city = text(payload && payload.sourceCity);
        var region = name.slice(PREFIX.length);
        if (
            name.indexOf(PREFIX) !== 0 || !region || name.length > 100 ||
            /[\u0000-\u001f<>]/.test(name) || (city && label(city) !== name)
        ) {
            return Promise.resolve({ options: [], error: '来源标签无效，未查询或新建收购商', loginRequired: false });
        }
        var params = [['name', name]];
        return io.search(SEARCH_PATH, params).then(function (found) {
            if (found.error !== null || io.cancelled()) return found;
            var matches = exact(found.options, name);
            if (matches.length > 0) return { options: matches, error: null, loginRequired: false };
            return io.post(ADD_PATH, [['name', name], ['city', region]]).then(function (added) {
                if (added.error !== null || io.cancelled()) {
                    return { options: [], error: added.error, loginRequired: added.loginRequired };
                }
                return io.search(SEARCH_PATH, params).then(function (again) {
                    if (again.error !== null) return again;
                    var created = exact(again.options, name);
                    return created.length > 0
                        ? { options: created, error: null, loginRequired: false }
                        : { options: [], error: '来源收购商已提交新建，但后台查询不到', loginRequired: false };
                });
            });
        });
    }

    return { ensure: ensure };
})();
