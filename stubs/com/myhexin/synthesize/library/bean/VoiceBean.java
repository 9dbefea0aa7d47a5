/*
 * Stand-in for the speech SDK's voice settings (a cloud speech service, not served here). They
 * choose how the cloud voice sounds; SessionProxy, which plays no sound, only carries them.
 */
package com.myhexin.synthesize.library.bean;

public class VoiceBean {
    private int voiceType;
    private int volume;
    private int speedRate;
    private int pitchRate;
    private int sampleRate;

    public void setVoiceType(int voiceType) {
        this.voiceType = voiceType;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setSpeedRate(int speedRate) {
        this.speedRate = speedRate;
    }

    public void setPitchRate(int pitchRate) {
        this.pitchRate = pitchRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }
}
