/*
 * Stands for a placement id with no configuration; processJsonImpl is empty, so it reads nothing
 * from JSON.
 */
package com.renlarix.sdk.internal;

import org.json.JSONObject;

/**
 * An id the config does not name, after init: neither an RTB nor an HTTP placement, so its load
 * fails with an error.
 */
public class UnknownPlacement extends BasePlacement {
    public UnknownPlacement(String id) throws Throwable {
        super(null, id);
    }

    @Override
    void processJsonImpl(JSONObject json) {
    }
}
