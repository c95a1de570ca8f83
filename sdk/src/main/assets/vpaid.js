/*
 * Hosts a VPAID 2 creative for the SDK. Native calls window.mfvpaid (initAd, command, read, omid);
 * the creative's events go to native as requests to the bridge URL, each carrying
 * {"seq":N,"event":"Name","payload":{...}} with seq and event first.
 */
(function (window) {
    'use strict';
    var BRIDGE_URL = 'https://sdk-webview.example/vpaid/event?d=';
    var FORWARDED_EVENTS = [
        'AdLoaded', 'AdStarted', 'AdStopped', 'AdSkipped', 'AdImpression', 'AdVideoStart',
        'AdVideoFirstQuartile', 'AdVideoMidpoint', 'AdVideoThirdQuartile', 'AdVideoComplete',
        'AdPaused', 'AdPlaying', 'AdUserClose', 'AdSizeChange', 'AdLinearChange', 'AdExpandedChange',
        'AdRemainingTimeChange', 'AdInteraction', 'AdUserAcceptInvitation', 'AdUserMinimize'
    ];
    var seq = 0;
    var ad = null;
    var omidSession = null;
    var volumeEchoPending = false;

    function post(event, payload) {
        seq += 1;
        var message = JSON.stringify({ seq: seq, event: event, payload: payload || {} });
        window.fetch(BRIDGE_URL + encodeURIComponent(message)).catch(function () {});
    }

    function call(name, args) {
        if (ad && typeof ad[name] === 'function') {
            return ad[name].apply(ad, args || []);
        }
        return undefined;
    }

    function subscribe() {
        FORWARDED_EVENTS.forEach(function (event) {
            ad.subscribe(function () { post(event); }, event);
        });
        ad.subscribe(function (url, id, playerHandles) {
            post('AdClickThru', { url: url || '', playerHandles: !!playerHandles });
        }, 'AdClickThru');
        ad.subscribe(function (message) { post('AdError', { message: String(message) }); }, 'AdError');
        ad.subscribe(function (message) { post('AdLog', { message: String(message) }); }, 'AdLog');
        ad.subscribe(function () {
            post('AdSkippableStateChange', { skippable: !!call('getAdSkippableState') });
        }, 'AdSkippableStateChange');
        ad.subscribe(function () {
            post('AdVolumeChange', { volume: call('getAdVolume'), echo: volumeEchoPending });
            volumeEchoPending = false;
        }, 'AdVolumeChange');
        ad.subscribe(function () {
            post('AdDurationChange', { duration: call('getAdDuration') });
        }, 'AdDurationChange');
    }

    function onCreativeLoaded() {
        if (typeof window.getVPAIDAd !== 'function') {
            post('LoadFailed', { reason: 'no getVPAIDAd' });
            return;
        }
        try {
            ad = window.getVPAIDAd();
        } catch (e) {
            post('LoadFailed', { reason: String(e) });
            return;
        }
        var version;
        try {
            version = String(ad.handshakeVersion('2.0'));
        } catch (e) {
            post('HandshakeFailed', { reason: String(e) });
            return;
        }
        post('Handshake', { version: version });
    }

    window.mfvpaid = {
        boot: function (scriptUrl, omidConfig) {
            if (omidConfig && window.omidSessionClient) {
                omidSession = window.omidSessionClient.start(omidConfig);
            }
            post('Ready');
            var script = document.createElement('script');
            script.src = scriptUrl;
            script.onload = onCreativeLoaded;
            script.onerror = function () { post('LoadFailed', { reason: 'script load error' }); };
            document.head.appendChild(script);
        },
        initAd: function (width, height, viewMode, desiredBitrate, adParameters) {
            subscribe();
            call('initAd', [width, height, viewMode, desiredBitrate, { AdParameters: adParameters }, {
                slot: document.getElementById('mfvpaid-slot'),
                videoSlot: document.getElementById('mfvpaid-video'),
                videoSlotCanAutoPlay: true
            }]);
        },
        command: function (name, args) {
            if (name === 'setAdVolume') volumeEchoPending = true;
            call(name, args);
        },
        read: function (property) {
            var getter = { adVolume: 'getAdVolume', adDuration: 'getAdDuration', adRemainingTime: 'getAdRemainingTime' }[property];
            var value = getter ? call(getter) : undefined;
            return typeof value === 'number' ? value : null;
        },
        omid: function (event, args) {
            if (omidSession) omidSession.fire(event, args || []);
        }
    };
})(window);
