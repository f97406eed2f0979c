package com.hpplay.music;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.hpplay.happyplay.AirPlaySession;
import com.hpplay.happyplay.AllCast;
import com.hpplay.happyplay.AuthUtil;
import com.hpplay.happyplay.JDNS;
import com.hpplay.happyplay.aaceld;
import com.hpplay.happyplay.iRAOP;
import com.hpplay.happyplay.mainConst;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The RAOP server behind the licence check, driven as a sender would over loopback. */
@RunWith(RobolectricTestRunner.class)
public class RaopServerTest {
    private static final String SDP = "v=0\r\no=sender 1 0 IN IP4 127.0.0.1\r\ns=sender\r\nc=IN IP4 127.0.0.1\r\n"
            + "t=0 0\r\nm=audio 0 RTP/AVP 96\r\na=rtpmap:96 AppleLossless\r\n"
            + "a=fmtp:96 352 0 16 40 10 14 2 255 0 0 44100\r\n"
            + "a=rsaaeskey:AAECAwQFBgcICQoLDA0ODw\r\na=aesiv:AAECAwQFBgcICQoLDA0ODw\r\n";
    private static final String AAC_SDP = "v=0\r\nm=audio 0 RTP/AVP 96\r\na=rtpmap:96 mpeg4-generic/44100/2\r\n"
            + "a=fmtp:96 mode=AAC-hbr\r\n";

    private Application app;
    private AllCast cast;
    private final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<>();
    private RaopServerThread server;
    private Socket client;
    private InputStream in;
    private int cseq = 0;
    private String replyBody;

    private final iRAOP raop = new iRAOP() {
        public void DestroySession() { calls.add("destroy"); }
        public void InitSession() { calls.add("init"); }
        public void SetDmap(byte[] d) { calls.add("dmap " + new String(d, 8, d.length - 8)); }
        public void SetImage(byte[] d) { calls.add("image " + d.length); }
        public void SetProgress(long s, long c, long e, int state) { calls.add("progress " + s + "/" + c + "/" + e); }
        public void Show() { calls.add("show"); }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(JDNS.class, "context", app);
        AirPlaySession.getInstance().raopPort = 0;
        cast = new AllCast(app, null, raop, null);
        server = new RaopServerThread(app);
        server.start();
        client = new Socket("127.0.0.1", cast.getRaopPort());
        client.setSoTimeout(5000);
        in = client.getInputStream();
    }

    @After
    public void tearDown() throws Exception {
        client.close();
        for (Object responder : (java.util.Vector) ReflectionHelpers.getField(server, "responders")) {
            ((Thread) responder).join(2000);
        }
        server.shutdown();
        server.join(2000);
    }

    private String rtsp(String method, String headers, String type, byte[] body) throws Exception {
        String head = method + " rtsp://127.0.0.1/1 RTSP/1.0\r\nCSeq: " + (++cseq) + "\r\n" + headers;
        if (body != null) {
            head += "Content-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n";
        }
        client.getOutputStream().write((head + "\r\n").getBytes("UTF-8"));
        if (body != null) {
            client.getOutputStream().write(body);
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        while (!reply.toString("UTF-8").endsWith("\r\n\r\n")) {
            reply.write(in.read());
        }
        String text = reply.toString("UTF-8");
        Matcher m = Pattern.compile("Content-Length: (\\d+)").matcher(text);
        byte[] b = new byte[m.find() ? Integer.parseInt(m.group(1)) : 0];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) in.read();
        }
        replyBody = new String(b, "UTF-8");
        return text;
    }

    private static int header(String reply, String name) {
        Matcher m = Pattern.compile(name + "=(\\d+)").matcher(reply);
        assertTrue(reply, m.find());
        return Integer.parseInt(m.group(1));
    }

    private String setup(DatagramSocket control, DatagramSocket timing) throws Exception {
        return setup(SDP, control, timing);
    }

    private String setup(String sdp, DatagramSocket control, DatagramSocket timing) throws Exception {
        assertTrue(rtsp("ANNOUNCE", "", "application/sdp", sdp.getBytes("UTF-8")).startsWith("RTSP/1.0 200 OK"));
        return rtsp("SETUP", "Transport: RTP/AVP/UDP;unicast;interleaved=0-1;mode=record;control_port="
                + control.getLocalPort() + ";timing_port=" + timing.getLocalPort() + "\r\n", null, null);
    }

    @Test
    public void serverReportsItsPortWhileRunning() throws Exception {
        assertTrue(cast.isRaopRuning());
        assertEquals(AirPlaySession.getInstance().raopPort, cast.getRaopPort());
        String reply = rtsp("OPTIONS", "", null, null);
        assertTrue(reply, reply.startsWith("RTSP/1.0 200 OK\r\n"));
        assertTrue(reply.contains("CSeq: 1\r\n") && reply.contains("Public: ANNOUNCE, SETUP, RECORD"));
        server.shutdown();
        assertFalse(cast.isRaopRuning());
        assertEquals(-2, cast.getRaopPort());
    }

    @Test
    public void sessionRepliesAndCallbacks() throws Exception {
        try (DatagramSocket control = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramSocket timing = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            String reply = setup(control, timing);
            assertTrue(reply, reply.startsWith("RTSP/1.0 200 OK") && reply.contains("CSeq: 2\r\n"));
            assertTrue(reply.contains("Session: 1\r\n") && reply.contains("Audio-Jack-Status: connected"));
            assertTrue(header(reply, "server_port") > 0 && header(reply, "control_port") > 0);
            assertEquals(header(reply, "control_port"), header(reply, "timing_port"));
            assertTrue(rtsp("RECORD", "RTP-Info: seq=1;rtptime=0\r\n", null, null).contains("CSeq: 3\r\n"));
            byte[] dmap = "mlit\0\0\0\rminm\0\0\0\u0005Title".getBytes("UTF-8");
            rtsp("SET_PARAMETER", "", "application/x-dmap-tagged", dmap);
            rtsp("SET_PARAMETER", "", "image/jpeg", new byte[1234]);
            rtsp("SET_PARAMETER", "", "text/parameters", "progress: 100/200/300\r\n".getBytes("UTF-8"));
            assertTrue(rtsp("TEARDOWN", "", null, null).contains("CSeq: 7\r\n"));
            String[] expected = {"init", "show", "dmap minm\0\0\0\u0005Title", "image 1234", "progress 100/200/300", "destroy"};
            for (String call : expected) {
                assertEquals(call, calls.poll(2, TimeUnit.SECONDS));
            }
        }
    }

    @Test
    public void aGapInTheRtpSequenceAsksForAResend() throws Exception {
        try (DatagramSocket control = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramSocket timing = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramSocket sender = new DatagramSocket()) {
            int serverPort = header(setup(control, timing), "server_port");
            for (int seq : new int[]{100, 101, 104}) {
                sendRtp(sender, serverPort, 96, seq, new byte[32]);
            }
            control.setSoTimeout(3000);
            DatagramPacket p = new DatagramPacket(new byte[64], 64);
            control.receive(p);
            // 0x80 0xD5 0x01 0x00, first missing 102, count 2
            byte[] want = {(byte) 0x80, (byte) 0xD5, 1, 0, 0, 102, 0, 2};
            assertArrayEquals(want, java.util.Arrays.copyOf(p.getData(), p.getLength()));

            // after the writer wraps to 2, a late 65533 asks for nothing; 5 then asks for 2..4
            serverPort = header(setup(control, timing), "server_port");
            for (int seq : new int[]{65534, 65535, 0, 1, 65533, 5}) {
                sendRtp(sender, serverPort, 96, seq, new byte[32]);
            }
            control.receive(p);
            assertArrayEquals(new byte[]{(byte) 0x80, (byte) 0xD5, 1, 0, 0, 2, 0, 3},
                    java.util.Arrays.copyOf(p.getData(), p.getLength()));
            // a new session whose packets 65535 and 0 are lost at the wrap: 1 is ahead of 65534
            serverPort = header(setup(control, timing), "server_port");
            for (int seq : new int[]{65533, 65534, 1}) {
                sendRtp(sender, serverPort, 96, seq, new byte[32]);
            }
            control.receive(p);
            byte[] wrapped = {(byte) 0x80, (byte) 0xD5, 1, 0, (byte) 0xFF, (byte) 0xFF, 0, 2};
            assertArrayEquals(wrapped, java.util.Arrays.copyOf(p.getData(), p.getLength()));
        }
    }

    /** An RTP packet; type 86 has four more header bytes, the sequence number at 6-7. */
    private static void sendRtp(DatagramSocket sender, int port, int type, int seq, byte[] payload) throws Exception {
        int extra = type == 86 ? 4 : 0;
        byte[] rtp = new byte[12 + extra + payload.length];
        rtp[0] = (byte) 0x80;
        rtp[1] = (byte) type;
        rtp[extra + 2] = (byte) (seq >> 8);
        rtp[extra + 3] = (byte) seq;
        System.arraycopy(payload, 0, rtp, 12 + extra, payload.length);
        sender.send(new DatagramPacket(rtp, rtp.length, InetAddress.getLoopbackAddress(), port));
        Thread.sleep(50);
    }

    @Test
    public void aRestartMarkerIsNotPlayedAndTheAacSequenceWraps() throws Exception {
        LinkedBlockingQueue<Byte> decoded = new LinkedBlockingQueue<>();
        Object decoder = ReflectionHelpers.getStaticField(aaceld.class, "sInstance");
        // the decoder records the first byte of each packet it is given
        ReflectionHelpers.setStaticField(aaceld.class, "sInstance", new aaceld() {
            public int alacDecode(short[] pcm, Integer n, byte[] in, int len) { decoded.add(in[0]); return 0; }
            public int FdkDecodeAudio(short[] pcm, Integer n, byte[] in, int len) { decoded.add(in[0]); return 0; }
        });
        try (DatagramSocket control = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramSocket timing = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramSocket sender = new DatagramSocket()) {
            int port = header(setup(control, timing), "server_port");
            sendRtp(sender, port, 96, 100, new byte[]{1, 1, 1, 1});
            sendRtp(sender, port, 86, 101, new byte[]{0, 'h', '4', 0});
            sendRtp(sender, port, 96, 102, new byte[]{2, 2, 2, 2});
            assertEquals("1 2", decoded.poll(2, TimeUnit.SECONDS) + " " + decoded.poll(2, TimeUnit.SECONDS));
            // 65535 and 0 are lost
            port = header(setup(AAC_SDP, control, timing), "server_port");
            sendRtp(sender, port, 96, 65534, new byte[]{3, 3, 3, 3});
            sendRtp(sender, port, 96, 1, new byte[]{4, 4, 4, 4});
            sendRtp(sender, port, 96, 2, new byte[]{5, 5, 5, 5});
            assertEquals("3 4 5", decoded.poll(2, TimeUnit.SECONDS) + " " + decoded.poll(2, TimeUnit.SECONDS)
                    + " " + decoded.poll(2, TimeUnit.SECONDS));
        } finally {
            ReflectionHelpers.setStaticField(aaceld.class, "sInstance", decoder);
        }
    }

    @Test
    public void theAacPlayerKeepsPacketsAfterALossAtTheWrap() throws Exception {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        AacAudioPlayer player = new AacAudioPlayer(socket, new AesKeyProvider(), app);
        try (DatagramSocket sender = new DatagramSocket()) {
            for (int seq : new int[]{65533, 65534, 1, 2}) {
                sendRtp(sender, socket.getLocalPort(), 96, seq, new byte[32]);
            }
            assertEquals(4, player.writeIndex);
        } finally {
            player.stopPlayback();
            socket.close();
        }
    }

    @Test
    public void volumeSetsTheMusicStream() throws Exception {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        rtsp("SET_PARAMETER", "", "text/parameters", "volume: -15.000000\r\n".getBytes("UTF-8"));
        assertEquals(Math.round(max / 2.0f), am.getStreamVolume(AudioManager.STREAM_MUSIC));
        rtsp("GET_PARAMETER", "", "text/parameters", "volume\r\n".getBytes("UTF-8"));
        assertEquals("volume: -15.000000\r\n", replyBody);
        rtsp("SET_PARAMETER", "", "text/parameters", "volume: -144.000000\r\n".getBytes("UTF-8"));
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void passwordIsCheckedByDigest() throws Exception {
        cast.setAirPlayPassword("secret");
        String reply = rtsp("OPTIONS", "", null, null);
        assertTrue(reply, reply.startsWith("RTSP/1.0 401 Unauthorized") && reply.contains("CSeq: 1\r\n"));
        Matcher m = Pattern.compile("nonce=\"([^\"]+)\"").matcher(reply);
        assertTrue(m.find());
        Map<String, String> params = new HashMap<>();
        params.put("username", mainConst.airtunesusername);
        params.put("realm", mainConst.airtunesrealm);
        params.put("nonce", m.group(1));
        String wrong = AuthUtil.makeRaopAuthorization(params, "guess", "OPTIONS", "*");
        reply = rtsp("OPTIONS", "Authorization: " + wrong + "\r\n", null, null);
        m = Pattern.compile("nonce=\"([^\"]+)\"").matcher(reply);
        assertTrue(reply, reply.startsWith("RTSP/1.0 401") && m.find());
        params.put("nonce", m.group(1));
        String right = AuthUtil.makeRaopAuthorization(params, "secret", "OPTIONS", "*");
        assertTrue(rtsp("OPTIONS", "Authorization: " + right + "\r\n", null, null).startsWith("RTSP/1.0 200 OK"));
    }

    @Test
    public void aStopBroadcastEndsTheSession() throws Exception {
        try (DatagramSocket control = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramSocket timing = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            setup(control, timing);
            assertEquals("init", calls.poll(2, TimeUnit.SECONDS));
            app.sendBroadcast(new Intent("stopmusic"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("destroy", calls.poll(2, TimeUnit.SECONDS));
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void anOverrunNearTheWrapRereadsBehindTheWriter() {
        AudioJitterBuffer buffer = new AudioJitterBuffer(new AesKeyProvider(), null, 0);
        byte[] packet = new byte[32];
        for (int n = 0; n < 536; n++) {
            int seq = (65200 + n) % 65536;
            buffer.pushPacket(seq, packet, packet.length);
            buffer.setTimestamp(seq, seq);
        }
        // 536 frames pending (>= 5 * latency 100): the reader moves to 200 - 300 + 5 on the ring
        assertTrue(buffer.readFrame(new short[1408]));
        assertEquals(65442, buffer.getTimestamp());
    }
}
