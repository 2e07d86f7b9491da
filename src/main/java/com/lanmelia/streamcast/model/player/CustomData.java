/*
 * Wrapper around an ExoPlayerConfig, which starts as a new non-null instance until it is replaced.
 */
package com.lanmelia.streamcast.model.player;

public final class CustomData {

    private ExoPlayerConfig exoPlayerConfig = new ExoPlayerConfig();

    public final ExoPlayerConfig getExoPlayerConfig() {
        return exoPlayerConfig;
    }

    public final void setExoPlayerConfig(ExoPlayerConfig exoPlayerConfig) {
        this.exoPlayerConfig = exoPlayerConfig;
    }
}
