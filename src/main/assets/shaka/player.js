// Reproductor web: window.velnoRex con las llamadas que hace ShakaWebView (start, play, pause,
// seek, resize, selectTrack) y el estado que consulta cada 300 ms (state).
(function () {
  'use strict';

  var MEDIA_PROXY = 'https://appassets.androidplatform.net/shaka/media?url=';
  var video = document.getElementById('video');
  var player = null;
  var started = false;
  var loaded = false;
  var failed = null;
  var firstFrame = false;
  var options = {video: [], audio: [], text: []};

  function fail(code) {
    if (!failed) failed = String(code || 'WEB_PLAYER_ERROR');
  }

  function shakaCode(error) {
    return 'SHAKA_' + (error && error.code ? error.code : 'ERROR');
  }

  // kid/key en hex sin guiones y en minúsculas, como los pide Shaka.
  function clearKeys(keys) {
    var out = {};
    var count = 0;
    Object.keys(keys || {}).forEach(function (kid) {
      out[kid.replace(/-/g, '').toLowerCase()] = String(keys[kid]).replace(/-/g, '').toLowerCase();
      count++;
    });
    return count ? out : null;
  }

  function start(config) {
    // ShakaWebView reenvía la configuración hasta recibir un estado válido: solo vale la primera.
    if (started) return;
    started = true;
    shaka.polyfill.installAll();
    if (!shaka.Player.isBrowserSupported()) {
      fail('BROWSER_UNSUPPORTED');
      return;
    }
    player = new shaka.Player();
    var net = player.getNetworkingEngine();
    var headers = config.headers || {};
    net.registerRequestFilter(function (type, request) {
      if (config.nativeMedia) {
        // Los headers que la página no puede poner (Referer, User-Agent) los pone el
        // transporte nativo: cada pedido va al proxy de assets con la URL real.
        var range = request.headers.Range || request.headers.range;
        request.uris = request.uris.map(function (uri) {
          return uri.indexOf(MEDIA_PROXY) === 0 ? uri : MEDIA_PROXY + encodeURIComponent(uri);
        });
        request.headers = {'X-VelnoRex-Media': '1'};
        if (range) request.headers['X-VelnoRex-Media-Range'] = range;
      } else {
        Object.keys(headers).forEach(function (name) {
          request.headers[name] = headers[name];
        });
      }
    });
    if (config.nativeMedia) {
      // Las URLs relativas se resuelven contra la URL final (tras redirects), no la del proxy.
      net.registerResponseFilter(function (type, response) {
        var finalUrl = response.headers['x-velnorex-media-url'];
        if (finalUrl) response.uri = finalUrl;
      });
    }
    var keys = clearKeys(config.clearKeys);
    if (keys) player.configure({drm: {clearKeys: keys}});
    player.addEventListener('error', function (event) {
      fail(shakaCode(event.detail));
    });
    player.attach(video).then(function () {
      return player.load(config.url);
    }).then(function () {
      loaded = true;
      var playing = video.play();
      if (playing && playing.catch) playing.catch(function () {});
    }).catch(function (error) {
      fail(shakaCode(error));
    });
  }

  function label(track, fallback) {
    return track.label || track.language || fallback;
  }

  function collectOptions() {
    if (!loaded) return options;
    options = {
      video: player.getVideoTracks().map(function (t) {
        return {track: t, label: (t.height ? t.height + 'p' : label(t, 'Video')), selected: !!t.active};
      }),
      audio: player.getAudioTracks().map(function (t) {
        return {track: t, label: label(t, 'Audio'), selected: !!t.active};
      }),
      text: player.getTextTracks().map(function (t) {
        return {track: t, label: label(t, 'Subtítulos'), selected: !!t.active};
      })
    };
    return options;
  }

  function plain(list) {
    return list.map(function (o) {
      return {label: o.label, selected: o.selected};
    });
  }

  function state() {
    if (failed) return {status: 'error', errorCode: failed};
    if (!firstFrame && video.readyState >= 2 && video.videoWidth > 0) firstFrame = true;
    var status = !loaded ? 'loading' : video.ended ? 'ended' : video.paused ? 'paused' : 'playing';
    var range = loaded ? player.seekRange() : {start: 0, end: 0};
    var buffered = video.buffered.length
      ? video.buffered.end(video.buffered.length - 1) : video.currentTime;
    var tracks = collectOptions();
    return {
      status: status,
      firstFrame: firstFrame,
      audioOnly: loaded && player.isAudioOnly(),
      ready: video.readyState >= 3,
      live: loaded && player.isLive(),
      seekStart: range.start,
      seekEnd: range.end,
      duration: isFinite(video.duration) ? video.duration : -1,
      currentTime: video.currentTime,
      bufferedEnd: buffered,
      videoWidth: video.videoWidth,
      videoHeight: video.videoHeight,
      videoTracks: plain(tracks.video),
      audioTracks: plain(tracks.audio),
      textTracks: plain(tracks.text)
    };
  }

  function selectTrack(kind, index) {
    var option = (options[kind] || [])[index];
    if (!option) return;
    if (kind === 'video') {
      player.configure({abr: {enabled: false}});
      player.selectVideoTrack(option.track, true);
    } else if (kind === 'audio') {
      player.selectAudioTrack(option.track);
    } else if (kind === 'text') {
      player.selectTextTrack(option.track);
    }
  }

  window.velnoRex = {
    start: start,
    state: state,
    play: function () {
      var playing = video.play();
      if (playing && playing.catch) playing.catch(function () {});
    },
    pause: function () {
      video.pause();
    },
    seek: function (seconds) {
      video.currentTime = seconds;
    },
    resize: function (mode) {
      video.style.objectFit = mode;
    },
    selectTrack: selectTrack
  };
})();
