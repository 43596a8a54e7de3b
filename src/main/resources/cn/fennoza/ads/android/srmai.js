/* srmai: the ad page's API; each call goes to the native bridge srmaiNative. */
(function () {
  var listeners = {};
  function n() { return window.srmaiNative; }
  function json(o) { return typeof o == 'string' ? o : JSON.stringify(o || {}); }
  window.srmai = {
    expand: function (dimensions, url, properties) { n().expand(json(dimensions), url, json(properties)); },
    close: function () { n().close(); },
    open: function (url, back, forward, refresh) { n().open(url, !!back, !!forward, !!refresh); },
    hide: function () { n().hide(); },
    show: function () { n().show(); },
    showAlert: function (message) { n().showAlert(message); },
    createEvent: function (date, title, location, summary, translation) { n().createEvent(date, title, location, summary, translation); },
    makeCall: function (number) { n().makeCall(number); },
    sendMail: function (email, subject, body) { n().sendMail(email, subject, body); },
    sendSMS: function (number, text) { n().sendSMS(number, text); },
    openMap: function (poi, fullscreen) { n().openMap(poi, !!fullscreen); },
    playAudio: function (url, autoplay, controls, loop, startStyle, stopStyle, pauseStyle) {
      n().playAudio(url, !!autoplay, !!controls, !!loop, startStyle, stopStyle, pauseStyle);
    },
    playVideo: function (url, autoplay, controls, startMute, loop, initStatusBar, startStyle, stopStyle, pauseStyle) {
      n().playVideo(url, !!autoplay, !!controls, !!startMute, !!loop, !!initStatusBar, startStyle, stopStyle, pauseStyle);
    },
    resize: function (width, height) { n().resize(width, height); },
    useCustomClose: function (custom) { n().useCustomClose(!!custom); },
    playVideoOperate: function (states) { n().playVideoOperate(states); },
    playAudioOperate: function (states) { n().playAudioOperate(states); },
    request: function (url, method) { n().request(url, method); },
    setShakeProperties: function (intensity, interval) { n().setShakeProperties(intensity, interval); },
    raiseError: function (message, action) { n().raiseError(message, action); },
    addEventListener: function (event, listener) {
      if (!listeners[event]) {
        listeners[event] = [];
        n().activate(event);
      }
      listeners[event].push(listener);
    },
    removeEventListener: function (event, listener) {
      var list = listeners[event];
      if (!list) return;
      var i = list.indexOf(listener);
      if (i != -1) list.splice(i, 1);
      if (!listener || list.length == 0) {
        delete listeners[event];
        n().deactivate(event);
      }
    },
    /* called by srmaibridge: hands the values to the event's listeners */
    fire: function (event, args) {
      var list = (listeners[event] || []).slice();
      for (var i = 0; i < list.length; i++) list[i].apply(null, args);
    }
  };
})();
