/*
 * Runs a voice chat session over one connected UDP socket with three threads whose loops run while
 * running is true. The network thread sends a signed hello every 750 ms. It turns verified roster
 * packets into the mute flag and the list of talking names, and decodes audio packets into
 * per-peer queues of 20 ms frames. The capture thread Opus-encodes microphone frames and sends
 * them while transmitting is on and the user is not muted. The playback thread mixes one queued
 * frame per peer and writes it to the speaker. The peers map, locked on itself, is the state
 * shared by the network and playback threads.
 */
package br.com.prinelin.mobile;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Process;
import android.os.SystemClock;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class VoiceSession implements AutoCloseable {
  private static final int RATE = 16000;
  /**
   * 320 samples, 20 ms at 16 kHz; used as the Opus frame, the microphone read unit and the
   * playback chunk.
   */
  private static final int FRAME = RATE / 50;
  private static final int PERIOD = 750;
  /**
   * Talking names from a roster older than this are hidden by speakers().
   */
  private static final long ROSTER_FRESH_MS = 1500;
  private static final int MAX_PEERS = 16;

  private final Context app;
  private final Settings settings;
  private final VoiceWire wire;
  private final DatagramSocket socket;
  /**
   * Keyed by sender id; every access locks the map itself, and insertion order picks the peer
   * evicted once MAX_PEERS are held.
   */
  private final LinkedHashMap<Long, Peer> peers = new LinkedHashMap<>();
  private final VoiceSpeech speechIndicator = new VoiceSpeech();
  private Thread network;
  private Thread capture;
  private Thread playback;
  /**
   * Written on one thread and read on others, hence volatile; muted comes from the latest roster,
   * and recording lets close() stop a blocked microphone read.
   */
  private volatile boolean running = true;
  private volatile boolean muted = false;
  private volatile long rosterAt = 0;
  private volatile String speakingNames = "";
  private volatile AudioRecord recording;

  VoiceSession(Context context, String key, long pid, String host, int port, Settings listener) throws Exception {
    // Host must be 7 to 15 digits and dots and port within 1..65535, otherwise nothing is opened.
    if (!host.matches("[0-9.]{7,15}") || port < 1 || port > 65535) throw new IllegalArgumentException("voice endpoint");
    app = context.getApplicationContext();
    settings = listener;
    wire = new VoiceWire(key, pid);
    // The socket is opened before the threads start since the network and capture threads use it;
    // if opening fails, no thread starts and the exception reaches the caller.
    socket = openSocket(host, port);
    network = new Thread(this::networkLoop, "Armageddon voice network");
    capture = new Thread(this::captureLoop, "Armageddon microphone");
    playback = new Thread(this::playbackLoop, "Armageddon voice playback");
    network.start();
    capture.start();
    playback.start();
  }

  // "*" marca a própria fala; em seguida vêm os nomes de quem está falando.
  String speakers() {
    if (!running) return "";
    long now = SystemClock.elapsedRealtime();
    // Own speech shows only within 400 ms of the last speaking frame sent, and only while
    // transmitting and not muted.
    boolean prefix = speechIndicator.active(now) && settings.transmit() && !muted;
    // A roster received at 10000 ms is still shown at 11499 ms but not at 11500.
    String names = settings.hear() && now - rosterAt < ROSTER_FRESH_MS ? speakingNames : "";
    return (prefix ? "*\n" : "") + names;
  }

  /**
   * Connecting fixes the destination, so send() needs no address and receive() only takes
   * datagrams from that endpoint; the 40 ms timeout keeps the hello schedule and the running check
   * moving.
   */
  private static DatagramSocket openSocket(String host, int port) throws Exception {
    DatagramSocket opened = new DatagramSocket();
    try {
      opened.connect(InetAddress.getByName(host), port);
      opened.setSoTimeout(40);
      return opened;
    } catch (Exception ex) {
      // Closes the half-configured socket so a failed connect does not leave it open.
      opened.close();
      throw ex;
    }
  }

  @Override
  public void close() {
    // Clearing running first makes each loop exit at its next check; closing the socket and
    // stopping the recorder unblock receive and read, and the interrupts wake sleeps. Threads are
    // not joined, so they may still be finishing when this returns.
    running = false;
    speechIndicator.reset();
    socket.close();
    AudioRecord active = recording;
    if (active != null) {
      try { active.stop(); } catch (RuntimeException ignored) {}
    }
    network.interrupt();
    capture.interrupt();
    playback.interrupt();
  }

  /**
   * Synchronized so that building a packet and sending it happen together, keeping counters
   * leaving in increasing order while both the network and capture threads send.
   */
  private synchronized void send(String type, String body) throws Exception {
    byte[] payload = wire.packet(type, body);
    socket.send(new DatagramPacket(payload, payload.length));
  }

  /**
   * Sends the hello when due, waits up to 40 ms for a datagram, verifies it through the wire and
   * handles roster (L) and audio (R) messages; other types are ignored.
   */
  private void networkLoop() {
    byte[] buffer = new byte[8192];
    settings.status("Conectando voz…");
    long lastHello = 0;
    while (running) {
      try {
        long now = SystemClock.elapsedRealtime();
        if (now - lastHello >= PERIOD) {
          send("H", (settings.hear()?15:4)+"|");
          lastHello = now;
        }
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        // A timeout restarts the loop, so the hello is rechecked about every 40 ms.
        try { socket.receive(packet); } catch (SocketTimeoutException ignored) { continue; }
        // Null means a rejected datagram; otherwise fields[0] is the server counter and fields[1]
        // the message type.
        String[] fields = wire.receive(buffer, packet.getLength());
        if (fields == null) continue;
        if (fields[1].equals("L") && fields.length == 6) {
          // A positive fifth field marks this user as muted by moderation, which also makes the
          // capture thread stop sending.
          muted = Long.parseLong(fields[4]) > 0;
          settings.status(muted ? "Microfone silenciado pela moderação" : "Voz conectada");
          JSONArray speakingRoster = new JSONArray(new String(
            Base64.getDecoder().decode(fields[5]), StandardCharsets.UTF_8));
          StringBuilder names = new StringBuilder();
          // At most 32 entries are read; a name is kept only if talking, 1..64 chars and free of
          // line breaks, because names are newline-separated in speakers().
          for (int i = 0; i < Math.min(32, speakingRoster.length()); i++) {
            JSONObject entry = speakingRoster.getJSONObject(i);
            String name = entry.optString("name", "");
            if (entry.optBoolean("talking", false) && !name.isEmpty() && name.length() <= 64
              && name.indexOf('\n') < 0 && name.indexOf('\r') < 0) {
              names.append(name).append('\n');
            }
          }
          speakingNames = names.toString();
          rosterAt = now;
          continue;
        }
        if (!fields[1].equals("R") || fields.length != 6 || !settings.hear()) continue;
        long from = Long.parseLong(fields[2]);
        long seq = Long.parseLong(fields[3]);
        int listenerVolume = Integer.parseInt(fields[4]);
        // Sender id must be positive and the per-packet volume within 0..100.
        if (from <= 0 || listenerVolume < 0 || listenerVolume > 100) continue;
        byte[] audio = Base64.getDecoder().decode(fields[5]);
        // Payloads over 500 bytes are refused, matching the encoder's output buffer size.
        if (audio.length < 1 || audio.length > 500) continue;
        synchronized (peers) {
          Peer peer = peers.get(from);
          if (peer == null) {
            // With 16 peers held, the first inserted key is evicted, which is the longest-held
            // peer rather than the least recently heard.
            if (peers.size() >= MAX_PEERS) peers.remove(peers.keySet().iterator().next());
            peer = new Peer();
            peers.put(from, peer);
          }
          // Repeated or reordered packets are dropped; peer.seq starts at -1, so seq 0 is accepted
          // first.
          if (seq <= peer.seq) continue;
          peer.seq = seq;
          peer.used = now;
          // Room for 960 samples; the decoded count is split into FRAME chunks, e.g. 960 samples
          // give three frames and 400 give two, the second zero-padded after 80 samples.
          short[] decoded = new short[960];
          int samples = peer.decoder.decode(audio, 0, audio.length, decoded, 0, decoded.length, false);
          for (int offset = 0; offset < samples; offset += FRAME) {
            short[] frame = new short[FRAME];
            // Integer scaling by the packet's volume, e.g. sample 10000 at volume 50 becomes 5000.
            for (int i = 0; i < FRAME && offset + i < samples; i++) frame[i] = (short) (decoded[offset + i] * listenerVolume / 100);
            // A peer keeps at most 6 frames (120 ms); the oldest is dropped so latency stays
            // bounded.
            if (peer.frames.size() >= 6) peer.frames.removeFirst();
            peer.frames.add(frame);
          }
        }
      } catch (Exception ex) {
        // Parse errors, bad Base64 or socket failures report reconnecting and pause 200 ms before
        // retrying, unless the session is closing.
        if (running) {
          settings.status("Reconectando voz…");
          try { Thread.sleep(200); } catch (InterruptedException stop) {}
        }
      }
    }
  }

  /**
   * Each outer pass opens a fresh recorder and encoder when sending is allowed, streams frames
   * until it no longer is, and releases them in finally.
   */
  private void captureLoop() {
    Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
    while (running) {
      AudioRecord record = null;
      AcousticEchoCanceler echo = null;
      NoiseSuppressor noise = null;
      try {
        // Polls every 40 ms while transmit is off, the user is muted or microphone permission is
        // missing.
        if (!settings.transmit() || muted || app.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
          Thread.sleep(40);
          continue;
        }
        int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE,
          AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(FRAME * 10, min));
        if (record.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException("microphone");
        recording = record;
        if (AcousticEchoCanceler.isAvailable()) {
          echo = AcousticEchoCanceler.create(record.getAudioSessionId());
          if (echo != null) echo.setEnabled(true);
        }
        if (NoiseSuppressor.isAvailable()) {
          noise = NoiseSuppressor.create(record.getAudioSessionId());
          if (noise != null) noise.setEnabled(true);
        }
        OpusEncoder encoder = new OpusEncoder(RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        encoder.setBitrate(20000);
        encoder.setComplexity(5);
        encoder.setUseDTX(true);
        record.startRecording();
        short[] input = new short[FRAME];
        byte[] output = new byte[500];
        while (running && settings.transmit() && !muted) {
          int collected = 0;
          // A read of zero or an error code aborts this pass through the exception handler.
          while (collected < FRAME && running && settings.transmit()) {
            int read = record.read(input, collected, FRAME - collected);
            if (read <= 0) throw new IllegalStateException("microphone read");
            collected += read;
          }
          // Leaves when transmit or running turned off mid-frame, so a partial frame is never
          // encoded.
          if (collected != FRAME || !settings.transmit()) break;
          boolean spoke = VoiceSpeech.detect(input);
          int bytes = encoder.encode(input, 0, FRAME, output, 0, output.length);
          if (bytes > 0 && running && settings.transmit()) {
            // The body is channel|Base64 Opus|speech flag; the indicator is updated only for
            // packets actually sent.
            send("A", settings.channel()+"|"+Base64.getEncoder().encodeToString(Arrays.copyOf(output, bytes))+"|"+(spoke?"1":"0"));
            speechIndicator.sent(spoke, SystemClock.elapsedRealtime());
          }
        }
      } catch (InterruptedException ignored) {
        // An interrupt from close() ends the thread; finally still releases the recorder.
        break;
      } catch (Exception ex) {
        if (running) {
          settings.status("Não foi possível usar o microfone");
          try { Thread.sleep(500); } catch (InterruptedException stop) { break; }
        }
      } finally {
        // Runs on every exit of a pass, clearing the shared reference before releasing the
        // recorder and effects.
        recording = null;
        if (record != null) { try { record.stop(); } catch (RuntimeException ignored) {} record.release(); }
        if (echo != null) echo.release();
        if (noise != null) noise.release();
      }
    }
  }

  /**
   * The blocking write paces this loop to the track's consumption, about one 320-sample pass every
   * 20 ms.
   */
  private void playbackLoop() {
    Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
    AudioTrack track = null;
    try {
      int min = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
      track = new AudioTrack.Builder()
        .setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build())
        .setAudioFormat(new AudioFormat.Builder()
          .setSampleRate(RATE)
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
          .build())
        .setTransferMode(AudioTrack.MODE_STREAM)
        .setBufferSizeInBytes(Math.max(min, FRAME * 10))
        .build();
      track.setVolume(1);
      track.play();
      boolean playing = true;
      while (running) {
        // While listening is off, queued audio is discarded and the track paused and flushed once,
        // so stale speech does not play on resume.
        if (!settings.hear()) {
          synchronized (peers) { for (Peer peer : peers.values()) peer.frames.clear(); }
          if (playing) { track.pause(); track.flush(); playing = false; }
          Thread.sleep(40);
          continue;
        }
        if (!playing) { track.play(); playing = true; }
        // Summed in ints because several 16-bit frames can exceed the short range;
        // VoiceVolume.sample limits the result.
        int[] mix = new int[FRAME];
        synchronized (peers) {
          Iterator<Peer> iterator = peers.values().iterator();
          long now = SystemClock.elapsedRealtime();
          while (iterator.hasNext()) {
            Peer peer = iterator.next();
            // Peers silent for over 5 s are removed, freeing their decoder.
            if (now - peer.used > 5000) {
              iterator.remove();
              continue;
            }
            short[] frame = peer.frames.pollFirst();
            // A peer with an empty queue adds nothing; with no frames the written chunk is
            // silence.
            if (frame != null) {
              for (int i = 0; i < FRAME; i++) mix[i] += frame[i];
            }
          }
        }
        short[] out = new short[FRAME];
        float listenerVolume = settings.volume();
        for (int i = 0; i < FRAME; i++) out[i] = VoiceVolume.sample(mix[i], listenerVolume);
        track.write(out, 0, out.length, AudioTrack.WRITE_BLOCKING);
      }
    } catch (Exception ex) {
      // A failure ends playback for the rest of the session; finally stops and releases the track.
      if (running) settings.status("Não foi possível reproduzir a voz");
    } finally {
      if (track != null) { try { track.stop(); } catch (RuntimeException ignored) {} track.release(); }
    }
  }

  /**
   * Invoked from the session's worker threads; status receives the user-facing text.
   */
  interface Settings {
    boolean transmit();
    boolean hear();
    float volume();
    int channel();
    void status(String text);
  }

  /**
   * Each sender gets its own Opus decoder because decoding keeps state across packets.
   */
  static final class Peer {
    long used, seq = -1;
    final ArrayDeque<short[]> frames = new ArrayDeque<>();
    final OpusDecoder decoder = new OpusDecoder(RATE, 1);

    Peer() throws Exception {}
  }
}
