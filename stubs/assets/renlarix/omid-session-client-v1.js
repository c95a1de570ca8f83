/* Stand-in for the OM SDK session client script that the VPAID page carries: it keeps the
   verification settings and the media events the page sends it, and measures nothing. */
(function (window) {
    'use strict';
    window.omidSessionClient = {
        start: function (config) {
            var events = [];
            return {
                config: config,
                events: events,
                fire: function (event, args) { events.push([event, args]); }
            };
        }
    };
})(window);
