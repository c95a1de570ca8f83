/* The mraid object for creatives, and mraid.bridge, which the SDK's native side calls. */
(function (window) {
    'use strict';
    var BRIDGE_URL = 'https://sdk-webview.example/mraid/';
    var env = {};
    var state = 'loading';
    var viewable = false;
    var exposure = 0;
    var placementType = 'inline';
    var defaultPosition = { x: 0, y: 0, width: 0, height: 0 };
    var currentPosition = { x: 0, y: 0, width: 0, height: 0 };
    var maxSize = { width: 0, height: 0 };
    var expandProperties = { width: -1, height: -1, useCustomClose: false, isModal: true };
    var resizeProperties = {};
    var orientationProperties = { allowOrientationChange: true, forceOrientation: 'none' };
    var listeners = {};

    function fire(event, args) {
        (listeners[event] || []).slice().forEach(function (listener) {
            try {
                listener.apply(window, args || []);
            } catch (e) {
                if (event !== 'error') fire('error', [String(e), event]);
            }
        });
    }

    function call(command, params) {
        var query = Object.keys(params || {}).map(function (key) {
            return encodeURIComponent(key) + '=' + encodeURIComponent(params[key]);
        }).join('&');
        var url = BRIDGE_URL + command + (query ? '?' + query : '');
        if (window.fetch) {
            window.fetch(url).catch(function () {
                window.location.href = 'mraid://' + command + (query ? '?' + query : '');
            });
        } else {
            window.location.href = 'mraid://' + command + (query ? '?' + query : '');
        }
    }

    function copy(object) {
        return JSON.parse(JSON.stringify(object));
    }

    var mraid = {
        getVersion: function () { return '3.0'; },
        getState: function () { return state; },
        isViewable: function () { return viewable; },
        getPlacementType: function () { return placementType; },
        getCurrentPosition: function () { return copy(currentPosition); },
        getDefaultPosition: function () { return copy(defaultPosition); },
        getMaxSize: function () { return copy(maxSize); },
        getScreenSize: function () { return { width: window.screen.width, height: window.screen.height }; },
        getSize: function () { return { width: currentPosition.width, height: currentPosition.height }; },
        getExpandProperties: function () { return copy(expandProperties); },
        setExpandProperties: function (properties) {
            Object.keys(properties || {}).forEach(function (key) { expandProperties[key] = properties[key]; });
        },
        getResizeProperties: function () { return copy(resizeProperties); },
        setResizeProperties: function (properties) { resizeProperties = copy(properties || {}); },
        getOrientationProperties: function () { return copy(orientationProperties); },
        setOrientationProperties: function (properties) {
            Object.keys(properties || {}).forEach(function (key) { orientationProperties[key] = properties[key]; });
        },
        getCurrentAppOrientation: function () {
            return { orientation: window.screen.width > window.screen.height ? 'landscape' : 'portrait', locked: false };
        },
        getLocation: function () { return -1; },
        supports: function () { return false; },
        addEventListener: function (event, listener) {
            (listeners[event] = listeners[event] || []).push(listener);
        },
        removeEventListener: function (event, listener) {
            if (!listener) {
                delete listeners[event];
            } else if (listeners[event]) {
                listeners[event] = listeners[event].filter(function (l) { return l !== listener; });
            }
        },
        open: function (url) { call('open', { url: url }); },
        close: function () { call('close'); },
        expand: function (url) { call('expand', url ? { url: url } : {}); },
        resize: function () { call('resize', resizeProperties); },
        playVideo: function (url) { call('playVideo', { url: url }); },
        storePicture: function (url) { call('storePicture', { url: url }); },
        createCalendarEvent: function (parameters) { call('createCalendarEvent', { event: JSON.stringify(parameters || {}) }); },
        unload: function () { call('unload'); },
        useCustomClose: function (useCustomClose) { expandProperties.useCustomClose = !!useCustomClose; }
    };

    mraid.bridge = {
        init: function (environment) {
            env = environment || {};
            placementType = env.placementType || placementType;
            window.MRAID_ENV = env;
        },
        setState: function (newState) {
            state = newState;
            fire('stateChange', [state]);
        },
        fireReady: function () { fire('ready'); },
        fireError: function (message, action) { fire('error', [message, action]); },
        setViewable: function (isViewable) {
            if (viewable !== isViewable) {
                viewable = isViewable;
                fire('viewableChange', [viewable]);
            }
        },
        setExposure: function (percentage) {
            exposure = percentage;
            fire('exposureChange', [exposure, null, null]);
        },
        setDefaultPosition: function (position) {
            defaultPosition = position;
            currentPosition = copy(position);
        },
        setMaxSize: function (size) { maxSize = size; },
        notifySizeChange: function (width, height) {
            currentPosition.width = width;
            currentPosition.height = height;
            fire('sizeChange', [width, height]);
        }
    };

    window.mraid = mraid;
})(window);
