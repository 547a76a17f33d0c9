package stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the device's speaker: Robolectric has no sink for 16-bit PCM written as shorts, so
 * this takes it at the track's real pace (a blocking write lasts as long as its samples) and keeps
 * the loudest sample played, which is how a test hears it.
 */
@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {
    public static volatile int loudest;
    @RealObject private AudioTrack track;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        for (int i = offset; i < offset + size; i++) loudest = Math.max(loudest, Math.abs(data[i]));
        if (blocking) {
            try {
                Thread.sleep(size * 1000L / track.getChannelCount() / track.getSampleRate());
            } catch (InterruptedException stop) {
                Thread.currentThread().interrupt();
            }
        }
        // Always reports every sample as written, whereas a real non-blocking AudioTrack write may
        // accept fewer when its buffer is full.
        return size;
    }
}
