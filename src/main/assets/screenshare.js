// Injected into the company's pages: where the WebView has no screen capture of its own, gives
// the page navigator.mediaDevices.getDisplayMedia from FullbackScreen. Each frame is drawn on a
// canvas whose stream the page gets; the share's end ends the track, and ending it stops the share.
(function () {
  var media = navigator.mediaDevices;
  if (!media || media.getDisplayMedia) return;

  media.getDisplayMedia = function () {
    var screen = window.Capacitor.Plugins.FullbackScreen;
    var canvas = document.createElement('canvas');
    var draw = canvas.getContext('2d');
    var stream = canvas.captureStream(10);
    var track = stream.getVideoTracks()[0];
    var stopTrack = track.stop.bind(track);
    var listeners = [];
    var ended = false;

    function end(byShare) {
      if (ended) return;
      ended = true;
      listeners.forEach(function (l) { l.remove(); });
      stopTrack();
      track.dispatchEvent(new Event('ended'));
      if (!byShare) screen.stop();
    }
    track.stop = function () { end(false); };

    return Promise.all([
      screen.addListener('frame', function (f) {
        var img = new Image();
        img.onload = function () {
          canvas.width = f.w;
          canvas.height = f.h;
          draw.drawImage(img, 0, 0);
        };
        img.src = 'data:image/jpeg;base64,' + f.data;
      }),
      screen.addListener('stopped', function () { end(true); }),
    ]).then(function (added) {
      listeners = added;
      return screen.start();
    }).then(function () {
      return stream;
    }, function (e) {
      end(true);
      throw new DOMException(e.message, 'NotAllowedError');
    });
  };
})();
