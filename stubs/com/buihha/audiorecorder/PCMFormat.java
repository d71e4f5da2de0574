// Stand-in for the audio recorder library's PCM format: the sample format of AudioRecord.
package com.buihha.audiorecorder;

import android.media.AudioFormat;

public enum PCMFormat {
    PCM_16BIT(AudioFormat.ENCODING_PCM_16BIT);

    private final int audioFormat;

    PCMFormat(int audioFormat) {
        this.audioFormat = audioFormat;
    }

    public int getAudioFormat() {
        return audioFormat;
    }
}
