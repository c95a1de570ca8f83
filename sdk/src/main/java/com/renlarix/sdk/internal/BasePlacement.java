/*
 * Base for placement types, holding a publisher id and a placement id; the JSON constructor reads
 * "id" through toString, so a numeric 42 becomes "42", then hands the object to processJsonImpl.
 */
package com.renlarix.sdk.internal;

import org.json.JSONObject;

public abstract class BasePlacement {
    private String publisherId;
    private String id;

    BasePlacement(String publisherId, String id) throws Throwable {
        this.publisherId = publisherId;
        this.id = id;
    }

    BasePlacement(String publisherId, JSONObject json) throws Throwable {
        this.publisherId = publisherId;
        id = json.get("id").toString();
        // This runs before subclass field initializers, which would overwrite anything set here.
        processJsonImpl(json);
    }

    abstract void processJsonImpl(JSONObject json) throws Throwable;

    public String getId() {
        return id;
    }

    public String getPublisherId() {
        return publisherId;
    }
}
