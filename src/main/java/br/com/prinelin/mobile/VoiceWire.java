/*
 * Signs outgoing voice packets and verifies incoming ones with HMAC-SHA256 under a 32-byte key
 * given as 64 hex digits. packet() builds action|pid|sid|counter|payload and appends the hex MAC.
 * receive() strips the last field, compares it in constant time and accepts only counters above
 * the last accepted one. Both methods are synchronized, since the network and capture threads
 * share one instance.
 */
package br.com.prinelin.mobile;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class VoiceWire {
  final long pid;
  final String sid;
  private final byte[] key;
  private long sent = 0;
  private long received = -1;

  VoiceWire(String voiceKey, long playerId) {
    if (playerId <= 0 || !voiceKey.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("voice session");
    pid = playerId;
    // The session id is the key's first 16 hex digits.
    sid = voiceKey.substring(0, 16);
    key = new byte[32];
    for (int i = 0; i < 32; i++) key[i] = (byte) Integer.parseInt(voiceKey.substring(i*2, i*2+2), 16);
  }

  private byte[] mac(String text) throws Exception {
    Mac hmac = Mac.getInstance("HmacSHA256");
    hmac.init(new SecretKeySpec(key, "HmacSHA256"));
    return hmac.doFinal(text.getBytes(StandardCharsets.US_ASCII));
  }

  // Hex minúsculo, dois dígitos por byte.
  static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 255));
    return out.toString();
  }

  synchronized byte[] packet(String action, String payload) throws Exception {
    // Counters start at 1 and grow by one per packet.
    String signed = action + "|" + pid + "|" + sid + "|" + (++sent) + "|" + payload;
    return (signed + "|" + hex(mac(signed))).getBytes(StandardCharsets.US_ASCII);
  }

  synchronized String[] receive(byte[] input, int length) throws Exception {
    // Sizes outside 70..8192 bytes are rejected before any MAC work.
    if (length < 70 || length > 8192) return null;
    String frame = new String(input, 0, length, StandardCharsets.US_ASCII);
    int cut = frame.lastIndexOf('|');
    if (cut < 0) return null;
    String signed = frame.substring(0, cut);
    String signature = frame.substring(cut + 1);
    if (!signature.matches("[0-9a-f]{64}")) return null;
    if (!MessageDigest.isEqual(hex(mac(signed)).getBytes(StandardCharsets.US_ASCII),
      signature.getBytes(StandardCharsets.US_ASCII))) return null;
    // The -1 limit keeps trailing empty fields so field counts stay exact; a non-numeric counter
    // throws to the caller.
    String[] parts = signed.split("\\|", -1);
    if (parts.length < 2) return null;
    long counter = Long.parseLong(parts[0]);
    // Replays are dropped; received starts at -1 so counter 0 is accepted, and one counter spans
    // all message types.
    if (counter <= received) return null;
    received = counter;
    return parts;
  }
}
