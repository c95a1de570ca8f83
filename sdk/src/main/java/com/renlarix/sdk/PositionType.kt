/*
 * Corner names that CloseConfigResponse uses to place a close button.
 */
package com.renlarix.sdk

/** Corners: top left, top right, bottom left, bottom right. */
@Suppress("EnumEntryName")
enum class PositionType {
    tl, tr, bl, br
}
