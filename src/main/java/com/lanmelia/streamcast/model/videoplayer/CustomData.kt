/*
 * Wraps an ExoPlayerConfig and creates a default one when none is passed.
 */
package com.lanmelia.streamcast.model.videoplayer

class CustomData(var exoPlayerConfig: ExoPlayerConfig = ExoPlayerConfig())
