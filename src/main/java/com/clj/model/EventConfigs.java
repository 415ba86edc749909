/*
 * Holds eight int settings for sound- and motion-triggered events: for each of sound and motion,
 * an enabled value, a time threshold and a level threshold, plus a file id and a play duration.
 * Unlike the Parcelable model classes, it cannot be written to a Parcel as it stands. Values are
 * set all at once through the eight-argument constructor or one at a time through the setters.
 */
package com.clj.model;

public class EventConfigs {

    private int soundEventEnabled = 0;
    private int soundTimeThreshold = 0;
    private int soundLevelThreshold = 0;
    private int motionEventEnabled = 0;
    private int motionTimeThreshold = 0;
    private int motionLevelThreshold = 0;
    private int fileId = 0;
    private int playDuration = 0;


    /**
     * Repeats the field initializers, so both construction paths begin from all zeros.
     */
    public EventConfigs() {
        soundEventEnabled = 0;
        soundTimeThreshold = 0;
        soundLevelThreshold = 0;
        motionEventEnabled = 0;
        motionTimeThreshold = 0;
        motionLevelThreshold = 0;
        fileId = 0;
        playDuration = 0;
    }

    /**
     * Arguments follow the field order. For example, new EventConfigs(1, 5, 40, 0, 0, 0, 3, 60)
     * sets the sound enabled value to 1, the sound time threshold to 5 and the sound level
     * threshold to 40. It zeros all three motion values and sets file id 3 and play duration 60.
     */
    public EventConfigs(int se, int ste, int sle, int me, int mte, int mle, int id, int pd) {
        soundEventEnabled = se;
        soundTimeThreshold = ste;
        soundLevelThreshold = sle;
        motionEventEnabled = me;
        motionTimeThreshold = mte;
        motionLevelThreshold = mle;
        fileId = id;
        playDuration = pd;
    }

    public int getSoundEventEnabled() {
        return soundEventEnabled;
    }

    public void setSoundEventEnabled(int soundEventEnabled) {
        this.soundEventEnabled = soundEventEnabled;
    }

    public int getSoundTimeThreshold() {
        return soundTimeThreshold;
    }

    public void setSoundTimeThreshold(int soundTimeThreshold) {
        this.soundTimeThreshold = soundTimeThreshold;
    }

    public int getSoundLevelThreshold() {
        return soundLevelThreshold;
    }

    public void setSoundLevelThreshold(int soundLevelThreshold) {
        this.soundLevelThreshold = soundLevelThreshold;
    }

    public int getMotionEventEnabled() {
        return motionEventEnabled;
    }

    public void setMotionEventEnabled(int motionEventEnabled) {
        this.motionEventEnabled = motionEventEnabled;
    }

    public int getMotionTimeThreshold() {
        return motionTimeThreshold;
    }

    public void setMotionTimeThreshold(int motionTimeThreshold) {
        this.motionTimeThreshold = motionTimeThreshold;
    }

    public int getMotionLevelThreshold() {
        return motionLevelThreshold;
    }

    public void setMotionLevelThreshold(int motionLevelThreshold) {
        this.motionLevelThreshold = motionLevelThreshold;
    }

    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public int getPlayDuration() {
        return playDuration;
    }

    public void setPlayDuration(int playDuration) {
        this.playDuration = playDuration;
    }

}
