/*
 * Clamps volume percentages to 0..300 and applies a gain to mixed samples, compressing peaks above
 * 24575 instead of hard clipping.
 */
package br.com.prinelin.mobile;

final class VoiceVolume {
  static final int MAX_PERCENT = 300;

  private static final double SOFT_LIMIT = 24575.0;
  private static final double HEADROOM = 8192.0;

  static int percent(int requested) {
    return Math.max(0, Math.min(MAX_PERCENT, requested));
  }

  // Converte a escala antiga 0..100 para a faixa 0..300.
  static int upgrade(int previous) {
    return percent(Math.max(0, Math.min(100, previous)) * 3);
  }

  static short sample(int mixed, float requested) {
    if (Float.isNaN(requested)) return 0;
    float gain = Math.max(0f, Math.min(MAX_PERCENT / 100f, requested));
    double amplified = mixed * gain;
    double magnitude = Math.abs(amplified);
    // The excess is squeezed toward 32767, e.g. 30000 leaves excess 5425 and becomes about 27839.
    if (magnitude > SOFT_LIMIT) {
      double excess = magnitude - SOFT_LIMIT;
      amplified = Math.copySign(SOFT_LIMIT + HEADROOM * excess / (excess + HEADROOM), amplified);
    }
    return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(amplified)));
  }
}
