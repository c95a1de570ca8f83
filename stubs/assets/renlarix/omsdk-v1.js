/* Stand-in for the OM SDK service script that the MRAID OMID bridge injects into the markup: it
   keeps the session events measurement scripts post, and measures nothing. */
(function (window) {
    'use strict';
    var events = [];
    window.omidSessionInterface = {
        post: function (event) { events.push(event); },
        events: function () { return events.slice(); }
    };
})(window);
