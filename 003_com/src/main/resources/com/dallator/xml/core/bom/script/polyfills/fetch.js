// fetch() for scripts, built on the window's XMLHttpRequest: the request's method, headers and
// body are passed on; the Response gives status, ok, url, headers and the body as text or JSON.
(function (global) {
  if (typeof global.fetch === 'function' || typeof XMLHttpRequest !== 'function') return;

  function Headers(init) {
    var map = {};
    if (typeof init === 'string') {
      init.split(/\r?\n/).forEach(function (line) {
        var i = line.indexOf(':');
        if (i > 0) map[line.substring(0, i).trim().toLowerCase()] = line.substring(i + 1).trim();
      });
    } else if (init) {
      Object.keys(init).forEach(function (k) { map[k.toLowerCase()] = String(init[k]); });
    }
    this.get = function (name) { var v = map[String(name).toLowerCase()]; return v === undefined ? null : v; };
    this.has = function (name) { return map.hasOwnProperty(String(name).toLowerCase()); };
    this.forEach = function (cb, thisArg) { var self = this; Object.keys(map).forEach(function (k) { cb.call(thisArg, map[k], k, self); }); };
  }

  function Response(xhr, url) {
    var body = xhr.responseText;
    this.status = xhr.status;
    this.statusText = xhr.statusText || '';
    this.ok = this.status >= 200 && this.status < 300;
    this.url = url;
    this.headers = new Headers(xhr.getAllResponseHeaders() || '');
    this.text = function () { return Promise.resolve(body); };
    this.json = function () { return Promise.resolve(body).then(JSON.parse); };
  }

  global.Headers = global.Headers || Headers;
  global.fetch = function (input, init) {
    init = init || {};
    var url = typeof input === 'string' ? input : input.url;
    return new Promise(function (resolve, reject) {
      var xhr = new XMLHttpRequest();
      xhr.open(init.method || 'GET', url, true, null, null);
      var headers = init.headers || {};
      Object.keys(headers).forEach(function (k) { xhr.setRequestHeader(k, String(headers[k])); });
      xhr.onload = function () { resolve(new Response(xhr, url)); };
      xhr.onerror = function () { reject(new TypeError('Network request failed: ' + url)); };
      xhr.send(init.body === undefined ? null : init.body);
    });
  };
})(this);
