// The bundled page: the company's address (FullbackCompany), and the links and pushes that the
// app hands it (FullbackNative.takeLink, and Capacitor's App plugin).
(function () {
  var Plugins = window.Capacitor.Plugins;
  var $ = function (id) { return document.getElementById(id); };

  // Opens a fullback://open?path=... link's path in the company's pages.
  function openLink(link) {
    var path = link ? new URL(link).searchParams.get('path') : null;
    if (path) return Plugins.FullbackNative.openPage({ path: path }).catch(function () {});
  }

  function show() {
    return Plugins.FullbackCompany.get().then(function (company) {
      $('form').hidden = !!company.url;
      $('company').hidden = !company.url;
      $('name').textContent = company.name ? company.name + ' (' + company.url + ')' : company.url;
    });
  }

  $('form').onsubmit = function (event) {
    event.preventDefault();
    $('error').textContent = '';
    return Plugins.FullbackCompany.set({ url: $('address').value.trim() }).catch(function (e) {
      $('error').textContent = e.message;
    });
  };
  $('open').onclick = function () { return Plugins.FullbackNative.openPage({ path: '/my/start' }); };
  $('forget').onclick = function () { return Plugins.FullbackCompany.clear(); };

  window.__fullbackApp = {
    takeLink: function () {
      return Plugins.FullbackNative.takeLink().then(function (r) { return openLink(r.url); });
    },
  };
  Plugins.App.addListener('appUrlOpen', function (e) { openLink(e.url); });
  Plugins.App.getLaunchUrl().then(function (r) { return openLink(r && r.url); });
  show();
})();
