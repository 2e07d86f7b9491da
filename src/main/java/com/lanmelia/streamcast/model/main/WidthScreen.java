/*
 * Five independent integer slots, each starting at zero and each with a plain getter and setter.
 */
package com.lanmelia.streamcast.model.main;

public final class WidthScreen {

    /**
     * No field is derived from another: setting fullscreen leaves duapertiga, seperempat,
     * sepertiga and setengah unchanged, so a caller must set each value it needs, and a getter
     * returns zero for any slot left unset.
     */
    private int duapertiga = 0;
    private int fullscreen = 0;
    private int seperempat = 0;
    private int sepertiga = 0;
    private int setengah = 0;

    public final int getDuapertiga() {
        return this.duapertiga;
    }

    public final int getFullscreen() {
        return this.fullscreen;
    }

    public final int getSeperempat() {
        return this.seperempat;
    }

    public final int getSepertiga() {
        return this.sepertiga;
    }

    public final int getSetengah() {
        return this.setengah;
    }

    public final void setDuapertiga(int duapertiga) {
        this.duapertiga = duapertiga;
    }

    public final void setFullscreen(int fullscreen) {
        this.fullscreen = fullscreen;
    }

    public final void setSeperempat(int seperempat) {
        this.seperempat = seperempat;
    }

    public final void setSepertiga(int sepertiga) {
        this.sepertiga = sepertiga;
    }

    public final void setSetengah(int setengah) {
        this.setengah = setengah;
    }
}
