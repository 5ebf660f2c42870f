// Injected into the company's pages: a thin bar whose button goes back to the app, and the
// page's own back step, which the app's back button asks first.
(function () {
  if (!window.__fbNativeShell || window.__fbBack) return;

  window.__fbBack = function () {
    if (window.history.length > 1) { window.history.back(); return '1'; }
    return '';
  };

  function bar() {
    var bar = document.createElement('div');
    bar.style.cssText = 'position:fixed;top:0;left:0;right:0;height:32px;z-index:2147483647;' +
      'background:#0B1424;display:flex;align-items:center;padding:0 8px';
    var home = document.createElement('button');
    home.textContent = '\u2039 Fullback';
    home.style.cssText = 'background:none;border:0;color:#FFFFFF;font-size:15px';
    home.onclick = function () { window.Capacitor.Plugins.FullbackNative.goHome(); };
    bar.appendChild(home);
    document.body.appendChild(bar);
    document.body.style.paddingTop = '32px';
  }
  if (document.body) bar();
  else document.addEventListener('DOMContentLoaded', bar);
})();
