/* srmaibridge: the native side calls these to pass events to the listeners srmai keeps. */
window.srmaibridge = {
  /* props such as {state: 'expanded', size: {...}}, {shake: ...}, {location: ...}:
     "change" listeners get props, "<key>" and "<key>Change" listeners get each value */
  fireChangeEvent: function (props) {
    for (var key in props) {
      window.srmai.fire(key, [props[key]]);
      window.srmai.fire(key + 'Change', [props[key]]);
    }
    window.srmai.fire('change', [props]);
  },
  fireErrorEvent: function (message, action) {
    window.srmai.fire('error', [message, action]);
  },
  fireResponseEvent: function (url, response) {
    window.srmai.fire('response', [url, response]);
  }
};
