/*
 * Drives AliyunIsiAsrClient end to end under Robolectric. Each test starts a session against a
 * local WebSocket gateway fed by a scripted microphone, then checks the Listener calls the client
 * makes and the JSON messages the gateway received. The Calls listener records every callback as a
 * string under its own lock. Tests block in await until a call has arrived a given number of
 * times, because callbacks come from other threads. The microphone yields 15 words of 100 ms each:
 * five loud, then ten quiet, so the gateway closes one ten-word sentence and leaves five words
 * open.
 */
package com.valvozo.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.AudioRecord;

import gateway.TranscriptionGateway;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AliyunIsiAsrClientTest {

    /**
     * Holds +, / and =, which must be percent-encoded as a query value; the last test checks the
     * exact encoding in the request URL.
     */
    private static final String TOKEN = "tok+en/=";
    /** What the stand-in gateway hears in the microphone's 1.5 s: a sentence, then an unfinished one. */
    private static final String SENTENCE = "loud loud loud loud loud quiet quiet quiet quiet quiet";
    private static final String UNFINISHED = "quiet quiet quiet quiet quiet";

    /** The app's Listener: keeps each call as text, and lets a test wait for one. */
    static class Calls implements AliyunIsiAsrClient.Listener {
        final List<String> calls = new ArrayList<>();

        /**
         * notifyAll wakes any thread blocked in await so it can count again.
         */
        synchronized void add(String call) { calls.add(call); notifyAll(); }
        @Override public void onStartTime(long value) { add("onStartTime"); }
        @Override public void onEndTime(long value) { add("onEndTime"); }
        @Override public void onVoiceId(String value) { add("voiceId:" + value); }
        @Override public void onResultText(String value) { add("text:" + value); }
        @Override public void onStatus(String value) { add(value); }
        @Override public void onError(String value) { add("error:" + value); }

        /**
         * Counts exact matches only, so a text call matches only its full accumulated string.
         */
        synchronized int count(String call) {
            int n = 0;
            for (String c : calls) if (c.equals(call)) n++;
            return n;
        }

        /** Waits at most 10 s until {@code call} has come {@code times} times. */
        synchronized void await(String call, int times) throws InterruptedException {
            long end = System.currentTimeMillis() + 10_000;
            // Loops because wait can return early, on a notify for some other call or spuriously;
            // wait(left) releases the lock so callback threads can add meanwhile.
            while (count(call) < times) {
                long left = end - System.currentTimeMillis();
                // Fails the test with the calls seen so far once the 10 s deadline has passed.
                assertTrue("waited for " + call + " in " + calls, left > 0);
                wait(left);
            }
        }

        /**
         * Returns a copy, so the caller can keep it while callbacks go on adding.
         */
        synchronized List<String> since(int from) {
            return new ArrayList<>(calls.subList(from, calls.size()));
        }
    }

    /** 0.5 s of a loud tone, then 1 s of silence, 16 kHz 16-bit mono; then it waits. */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * 48000 bytes are 24000 samples, 1.5 s at 16 kHz; bytes left unwritten stay zero, which is
         * the silent part.
         */
        private final ByteBuffer pcm = ByteBuffer.allocate(48000).order(ByteOrder.LITTLE_ENDIAN);

        Microphone() {
            // 8000 samples (0.5 s) alternate eight at +8000 and eight at -8000; their mean
            // absolute level of 8000 is above the gateway's 1000 threshold, so each of the five
            // 100 ms words reads as loud, while the zeros after them average 0 and read as quiet.
            for (int i = 0; i < 8000; i++) pcm.putShort((short) (i % 16 < 8 ? 8000 : -8000));
            // Moves the position back to 0 while the limit stays at 48000, so the silence is read
            // too.
            pcm.rewind();
        }

        @Override
        public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
            // Once all 1.5 s is read, returning 0 after a 10 ms sleep keeps the recorder's read
            // loop from spinning while the session stays open.
            if (!pcm.hasRemaining()) {
                try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                return 0;
            }
            // Hands out at most what the recorder asked for, so the audio is spread over several
            // reads.
            int n = Math.min(size, pcm.remaining());
            pcm.get(buffer, offset, n);
            return n;
        }
    }

    private final Calls listener = new Calls();
    /**
     * JUnit builds a new test instance per test, so each test gets a fresh client and listener.
     */
    private final AliyunIsiAsrClient client = new AliyunIsiAsrClient(listener);
    private TranscriptionGateway gateway;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        gateway = new TranscriptionGateway(TOKEN);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric asks for the source at every read: each recorder keeps its own microphone.
        Map<AudioRecord, Microphone> microphones = new ConcurrentHashMap<>();
        // A new AudioRecord in a later session gets a new Microphone and so hears the full 1.5 s
        // again from the start.
        ShadowAudioRecord.setSourceProvider(record -> microphones.computeIfAbsent(record, r -> new Microphone()));
    }

    @After
    public void tearDown() throws Exception {
        client.release();
        gateway.close();
    }

    private JSONObject auth(String gatewayUrl) throws Exception {
        return new JSONObject().put("gateway", gatewayUrl).put("token", TOKEN).put("appkey", "app-1");
    }

    /** Starts a session and waits until the whole 1.5 s is transcribed, shown {@code times} times in all. */
    private void transcribeMicrophone(String gatewayUrl, int times) throws Exception {
        client.start(activity, auth(gatewayUrl));
        // Texts join finalized sentences and the open one with CRLF; after all 15 words this is
        // the ten-word sentence, then the five unfinished words.
        listener.await("text:" + SENTENCE + "\r\n" + UNFINISHED, times);
    }

    @Test
    public void startOpensTheGatewayWithTokenSendsStartTranscriptionAndStreamsPcm() throws Exception {
        JSONObject auth = auth(gateway.url("/ws"))
                .put("transcription", new JSONObject().put("enable_punctuation", true).put("sample_rate", 8000));
        client.start(activity, auth);
        // Waiting for the first word ensures the start sequence has finished.
        listener.await("text:loud", 1);

        List<String> calls = listener.since(0);
        // The first call reports the voice id, 32 lowercase hex digits, which must also be sent as
        // the task_id.
        String voiceId = calls.get(0).substring("voiceId:".length());
        assertTrue(voiceId, voiceId.matches("[0-9a-f]{32}"));
        assertEquals(List.of("onStart", "onStartTime", "onIng", "text:loud"), calls.subList(1, 5));

        // The WebSocket upgrade request keeps the path and carries the token as a query parameter.
        HttpUrl url = gateway.server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl();
        assertEquals("/ws", url.encodedPath());
        assertEquals(TOKEN, url.queryParameter("token"));
        JSONObject start = gateway.received.get(0);
        JSONObject header = start.getJSONObject("header");
        assertEquals("StartTranscription", header.getString("name"));
        assertEquals(voiceId, header.getString("task_id"));
        assertEquals("app-1", header.getString("appkey"));
        JSONObject payload = start.getJSONObject("payload");
        assertTrue(payload.getBoolean("enable_punctuation"));
        assertEquals(8000, payload.getInt("sample_rate"));
        assertEquals("pcm", payload.getString("format"));
    }

    @Test
    public void resultTextIsTheFinalizedSentencesThenTheInterimText() throws Exception {
        transcribeMicrophone(gateway.url("/ws"), 1);

        List<String> texts = new ArrayList<>();
        for (String call : listener.since(0)) if (call.startsWith("text:")) texts.add(call);
        // The tenth word's interim result is index 9, the SentenceEnd repeating the whole sentence
        // is index 10, and the first quiet word of the next sentence, after CRLF, is index 11.
        assertEquals("text:" + SENTENCE, texts.get(10));
        assertEquals("text:" + SENTENCE + "\r\nquiet", texts.get(11));
    }

    @Test
    public void stopFinishesTheLastSentenceThenEndsOnce() throws Exception {
        transcribeMicrophone(gateway.url("/ws"), 1);
        // Marks where the calls caused by stop begin.
        int from = listener.calls.size();
        client.stop(false);
        listener.await("onEnd", 1);

        // Stop reports onEndTime at once; the gateway's SentenceEnd then finalizes the open five
        // words, and TranscriptionCompleted brings a second onEndTime and onEnd.
        assertEquals(List.of("onEndTime", "text:" + SENTENCE + "\r\n" + UNFINISHED, "onEndTime", "onEnd"),
                listener.since(from));
        JSONObject stop = gateway.received.get(gateway.received.size() - 1);
        assertEquals("StopTranscription", stop.getJSONObject("header").getString("name"));
        // A second stop after onEnd must add no calls.
        client.stop(false);
        assertEquals(4, listener.since(from).size());
    }

    @Test
    public void cancelReportsOnCancelAtOnceAndNothingAfter() throws Exception {
        transcribeMicrophone(gateway.url("/ws"), 1);
        int from = listener.calls.size();
        client.stop(true);
        // Cancel reports synchronously, so no await is needed before checking.
        assertEquals(List.of("onEndTime", "onCancel"), listener.since(from));

        // The gateway still answers StopTranscription with the unfinished sentence: it must not show.
        synchronized (listener) { listener.wait(1000); }
        // wait(1000) returns early on any new call, and this check would then see it.
        assertEquals(List.of("onEndTime", "onCancel"), listener.since(from));
    }

    private List<String> failure(JSONObject auth) throws Exception {
        Calls calls = new Calls();
        // A separate client and listener keep each failure's calls apart from the shared listener.
        AliyunIsiAsrClient failing = new AliyunIsiAsrClient(calls);
        failing.start(activity, auth);
        calls.await("onFailure", 1);
        // Released here, since tearDown releases only the shared client.
        failing.release();
        List<String> all = calls.since(0);
        assertEquals("onFailure", all.get(all.size() - 1));
        return all;
    }

    private static String error(List<String> calls) {
        // The error is the call just before the final onFailure.
        return calls.get(calls.size() - 2);
    }

    @Test
    public void failuresReportTheirCodeThenOnFailure() throws Exception {
        // Without an appkey the client still reports onStart, then fails with missing_auth.
        List<String> missing = failure(new JSONObject().put("gateway", gateway.url("/ws")).put("token", TOKEN));
        assertEquals("onStart", missing.get(1));
        assertTrue(error(missing), error(missing).startsWith("error:code=missing_auth,"));

        // A wrong token makes the gateway answer with status 40000001, which becomes the code; a
        // wav format gets TaskFailed with a success status and is reported as task_failed.
        assertTrue(error(failure(auth(gateway.url("/ws")).put("token", "wrong"))).startsWith("error:code=40000001,"));
        assertTrue(error(failure(auth(gateway.url("/ws"))
                .put("transcription", new JSONObject().put("format", "wav")))).startsWith("error:code=task_failed,"));

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(error(failure(auth(gateway.url("/ws")))).startsWith("error:code=no_permission,"));
        // Granted again so the last case can reach the socket.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        String nothingListening = gateway.url("/ws");
        // The URL is kept from before shutdown, so nothing accepts the connection and it surfaces
        // as ws_failure.
        gateway.close();
        assertTrue(error(failure(auth(nothingListening))).startsWith("error:code=ws_failure,"));
    }

    @Test
    public void theClientRunsSessionAfterSession() throws Exception {
        transcribeMicrophone(gateway.url("/ws"), 1);
        client.stop(false);
        listener.await("onEnd", 1);

        // Marks where the second session's calls begin.
        int from = listener.calls.size();
        transcribeMicrophone(gateway.url("/ws?lang=en"), 3); // the first stop showed it a second time
        client.stop(false);
        listener.await("onEnd", 2);
        List<String> second = listener.since(from);
        // The indexes follow the first test's order: voiceId, onStart, onStartTime, onIng.
        assertEquals("onStart", second.get(1));
        assertEquals("onIng", second.get(3));
        assertEquals(List.of(), listener.since(from).stream().filter(c -> c.startsWith("error")).toList());
        assertEquals(2, listener.count("onEnd"));

        // The first recorded request is the first session's; the second carries the new URL.
        gateway.server.takeRequest(5, TimeUnit.SECONDS);
        HttpUrl url = gateway.server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl();
        // The token is appended after the existing lang parameter, with +, / and =
        // percent-encoded.
        assertEquals("lang=en&token=" + TOKEN.replace("+", "%2B").replace("/", "%2F").replace("=", "%3D"), url.encodedQuery());
    }
}
