package com.evretec.cartoon.sounds;

/**
 * The player the soundboard screen binds. It plays like AudioService under its own actions, so
 * its commands never reach another player.
 */
public class SoundboardService extends AudioService {

    @Override
    public String getPlayAction() {
        return "com.evretec.cartoon.sounds.soundboard.action.PLAY";
    }

    @Override
    public String getPauseAction() {
        return "com.evretec.cartoon.sounds.soundboard.action.PAUSE";
    }

    @Override
    public String getStopAction() {
        return "com.evretec.cartoon.sounds.soundboard.action.STOP";
    }

    @Override
    public String getNextAction() {
        return "com.evretec.cartoon.sounds.soundboard.action.NEXT";
    }

    @Override
    public String getPreviousAction() {
        return "com.evretec.cartoon.sounds.soundboard.action.PREVIOUS";
    }
}
