(function () {
  "use strict";
  var port = window.khushooBridge;
  var nextId = 1;
  var pending = {};
  var listeners = {};

  if (port) {
    port.onmessage = function (e) {
      var m;
      try { m = JSON.parse(e.data); } catch (_) { return; }
      if (!m || typeof m !== "object") return;
      if (typeof m.id === "number") {
        var p = pending[m.id];
        if (!p) return;
        delete pending[m.id];
        if ("error" in m) p.reject(new Error(String(m.error)));
        else p.resolve(m.result);
      } else if (typeof m.event === "string") {
        (listeners[m.event] || []).slice().forEach(function (fn) {
          try { fn(m.data); } catch (err) { setTimeout(function () { throw err; }); }
        });
      }
    };
  }

  window.khushoo = Object.freeze({
    caps: Object.freeze(__CAPS__),
    version: "__VERSION__",
    build: "__BUILD__",
    telemetryUrl: "__TEL_URL__",
    call: function (type, payload) {
      return new Promise(function (resolve, reject) {
        if (!port) { reject(new Error("unavailable")); return; }
        var id = nextId++;
        pending[id] = { resolve: resolve, reject: reject };
        try {
          port.postMessage(JSON.stringify({ id: id, type: type, payload: payload || {} }));
        } catch (err) {
          delete pending[id];
          reject(err);
        }
      });
    },
    on: function (event, fn) {
      (listeners[event] = listeners[event] || []).push(fn);
    }
  });
})();
