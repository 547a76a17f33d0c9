/*
 * Flags a PCM frame as speech by its variance and keeps the time speech was last sent, so the
 * indicator stays active for 400 ms afterwards.
 */
package br.com.prinelin.mobile;

final class VoiceSpeech {
  private static final long SILENCE_MS = 400;
  private static final double NOISE_GATE = 96.0;
  private volatile long lastSpeech = -1;

  /**
   * Variance above 96² = 9216 counts as speech; a constant offset alone gives 0.
   */
  static boolean detect(short[] pcm) {
    if (pcm.length == 0) return false;
    long sum = 0, square = 0;
    for (short sample : pcm) {
      sum += sample;
      square += (long) sample * sample;
    }
    double mean = (double) sum / pcm.length;
    double variance = (double) square / pcm.length - mean * mean;
    return variance > NOISE_GATE * NOISE_GATE;
  }

  void sent(boolean speech, long now) {
    if (speech) lastSpeech = now;
  }

  boolean active(long now) {
    long spoke = lastSpeech;
    return spoke >= 0 && now >= spoke && now - spoke < SILENCE_MS;
  }

  void reset() {
    lastSpeech = -1;
  }
}
