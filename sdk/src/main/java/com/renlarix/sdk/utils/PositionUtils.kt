/*
 * Builds a copy of the given RelativeLayout params with parent-alignment rules that place a view
 * in the corner named by the close config's position.
 */
package com.renlarix.sdk.utils

import android.widget.RelativeLayout
import com.renlarix.sdk.CloseConfigResponse
import com.renlarix.sdk.PositionType

object PositionUtils {

    @JvmStatic
    fun addPositionRules(
        params: RelativeLayout.LayoutParams,
        config: CloseConfigResponse
    ): RelativeLayout.LayoutParams {
        // Rules are added to this new object, so the caller's params object is not changed by this
        // method.
        val relativeLayoutParams = RelativeLayout.LayoutParams(params)
        relativeLayoutParams.apply {
            // Each corner value adds one vertical and one horizontal parent-alignment rule; any
            // other position adds no rule.
            when (config.pos) {
                PositionType.tl -> {
                    addRule(RelativeLayout.ALIGN_PARENT_TOP)
                    addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                }
                PositionType.tr -> {
                    addRule(RelativeLayout.ALIGN_PARENT_TOP)
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
                PositionType.bl -> {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                }
                PositionType.br -> {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
                else -> {}
            }
        }
        return relativeLayoutParams
    }

}
