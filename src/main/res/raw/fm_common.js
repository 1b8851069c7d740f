// Script shared by the app's WebView pages (res/raw/view_*.html). It does the handshake with the
// Java bridge (window.bridge): the page calls bridge.webViewReady(url), Java calls
// fmMain.initialize(json), the page calls bridge.onInitializeComplete(url), Java calls
// fmMain.update(), the page calls bridge.onUpdateComplete(url). Each page sets fm.show to draw
// what the bridge hands it; fm.show runs on every update and whenever Java says the state changed.
var fm = { url: window.location.href, settings: {}, show: function () {} };

var fmMain = {
  initialize: function (json) {
    fm.settings = JSON.parse(json);
    bridge.onInitializeComplete(fm.url);
  },
  update: function () {
    try { fm.refresh(); } finally { bridge.onUpdateComplete(fm.url); }
  },
  pageShow: function (previousPage) { fm.refresh(); },
  onHistoryKeyActivated: function (key) { fm.historyKey = key; fm.refresh(); }
};

var fmAdapter = {
  onProductStateChanged: function () { fm.refresh(); },
  showErrorDialog: function (title, message) {
    var box = document.getElementById('error');
    box.innerHTML = '';
    box.appendChild(el('h3', title));
    box.appendChild(el('p', message));
    box.appendChild(button('OK', function () { box.style.display = 'none'; }));
    box.style.display = 'block';
  }
};

fm.refresh = function () {
  var main = document.getElementById('main');
  main.innerHTML = '';
  fm.show(main);
};

// Parses a JSON string from the bridge; an empty answer gives null.
fm.parse = function (s) { return s ? JSON.parse(s) : null; };

// Java enum name to preset short name, e.g. DEFAULT -> default, ES_30_UNLIMITED -> es30unlimited.
fm.presetShortName = function (preset) { return String(preset).toLowerCase().replace(/_/g, ''); };

// The benchmark tests of the product state, each with its DLC.
fm.tests = function (productState) {
  var tests = [];
  ((productState && productState.benchmarks) || []).forEach(function (dlc) {
    (dlc.tests || []).forEach(function (t) { if (!t.promo) tests.push({ test: t, dlc: dlc }); });
  });
  return tests;
};

fm.installed = function (dlc) { return /^(INSTALLED|INSTALLED_CHAINED|IDLE|FIXED_INSTALL)$/.test(dlc.dlcState); };

function el(tag, text, cls) {
  var e = document.createElement(tag);
  if (text !== undefined && text !== null) e.textContent = String(text);
  if (cls) e.className = cls;
  return e;
}

function button(label, onclick) {
  var b = el('button', label);
  b.onclick = onclick;
  return b;
}

// A two-column table of an object's plain values; nested values are shown as JSON.
function table(obj) {
  var t = el('table');
  Object.keys(obj || {}).forEach(function (k) {
    var v = obj[k], tr = el('tr');
    tr.appendChild(el('th', k));
    tr.appendChild(el('td', (v !== null && typeof v === 'object') ? JSON.stringify(v) : v));
    t.appendChild(tr);
  });
  return t;
}

window.addEventListener('load', function () { bridge.webViewReady(fm.url); });
