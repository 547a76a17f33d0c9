/*
 * The loop thread receives each datagram and hands it to handle. handle is synchronized, so
 * counters and rosters change one datagram at a time. send numbers each outgoing frame with the
 * recipient's own counter and signs it with that player's key. A malformed datagram throws out of
 * handle and is dropped by the catch in serve.
 */
package stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game's voice server (not rebuilt): UDP on 127.0.0.1. It is told each player's
 * id, name and 64-hex voice key, as the game server would have issued them; it drops a datagram
 * whose HMAC-SHA256 or counter is wrong, answers each hello with a signed roster (the players, who
 * talked in the last second, and the player's muted flag) and relays each player's audio to the
 * other players as signed "R" frames.
 */
public final class VoiceServer implements AutoCloseable {
    static final class Player {
        final long id; final String name; final byte[] key; final String sid;
        volatile SocketAddress address; volatile boolean muted;
        long received, sent, spoke = -10_000; volatile int frames;
        Player(long id, String name, String key) {
            this.id = id; this.name = name; this.sid = key.substring(0, 16);
            this.key = new byte[32];
            for (int i = 0; i < 32; i++) this.key[i] = (byte) Integer.parseInt(key.substring(i * 2, i * 2 + 2), 16);
        }
    }

    final Map<Long, Player> players = new ConcurrentHashMap<>();
    final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    final Thread loop = new Thread(this::serve, "voice server stand-in");

    public VoiceServer() throws Exception { loop.start(); }

    public int port() { return socket.getLocalPort(); }

    public void player(long id, String name, String key) { players.put(id, new Player(id, name, key)); }

    /** Moderation: a muted player is told so in its rosters and is not relayed. */
    public void mute(long id, boolean muted) { players.get(id).muted = muted; }

    /** How many audio frames the player has sent that passed the checks. */
    public int frames(long id) { return players.get(id).frames; }

    @Override public void close() { socket.close(); }

    void serve() {
        byte[] buffer = new byte[8192];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                handle(new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII), packet.getSocketAddress());
            } catch (Exception dropped) { }
        }
    }

    synchronized void handle(String datagram, SocketAddress from) throws Exception {
        int cut = datagram.lastIndexOf('|');
        String signed = datagram.substring(0, cut);
        String[] fields = signed.split("\\|", -1);
        Player player = players.get(Long.parseLong(fields[1]));
        long counter = Long.parseLong(fields[3]);
        if (player == null || !player.sid.equals(fields[2]) || counter <= player.received
                || !mac(player, signed).equals(datagram.substring(cut + 1))) return;
        player.received = counter;
        player.address = from;
        long now = System.currentTimeMillis();
        if (fields[0].equals("H")) {
            JSONArray roster = new JSONArray();
            for (Player each : players.values())
                roster.put(new JSONObject().put("name", each.name).put("talking", now - each.spoke < 1000));
            send(player, "L|0|0|" + (player.muted ? 1 : 0) + "|"
                    + Base64.getEncoder().encodeToString(roster.toString().getBytes(StandardCharsets.UTF_8)));
        } else if (fields[0].equals("A") && fields.length == 7 && !player.muted) {
            player.frames++;
            if (fields[6].equals("1")) player.spoke = now;
            for (Player other : players.values())
                if (other != player && other.address != null)
                    send(other, "R|" + player.id + "|" + counter + "|100|" + fields[5]);
        }
    }

    void send(Player to, String body) throws Exception {
        String signed = (++to.sent) + "|" + body;
        byte[] data = (signed + "|" + mac(to, signed)).getBytes(StandardCharsets.US_ASCII);
        socket.send(new DatagramPacket(data, data.length, to.address));
    }

    static String mac(Player player, String text) throws Exception {
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(player.key, "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte value : hmac.doFinal(text.getBytes(StandardCharsets.US_ASCII))) hex.append(String.format("%02x", value & 255));
        return hex.toString();
    }
}
