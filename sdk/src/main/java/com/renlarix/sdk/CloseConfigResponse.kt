package com.renlarix.sdk

/**
 * Where an ad's close button goes.
 */
class CloseConfigResponse(val pos: PositionType?)
