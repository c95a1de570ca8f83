/*
 * Adds nothing to RelativeLayout beyond its own type and a context-only constructor.
 */
package com.renlarix.sdk;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The view an ad lives in; the extended controllers place it on screen.
 */
public class AdRendererContainer extends RelativeLayout {
    public AdRendererContainer(Context context) {
        super(context);
    }
}
