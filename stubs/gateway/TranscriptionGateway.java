/*
 * Stand-in for the cloud speech-transcription gateway, which can't be had here and isn't rebuilt:
 * a WebSocket server on loopback (OkHttp's MockWebServer) that speaks the protocol the client
 * speaks. StartTranscription is answered with TranscriptionStarted, or with an error status for a
 * token other than its own and with TaskFailed for a format other than pcm. The 16 kHz 16-bit mono
 * PCM it receives becomes a word per 100 ms, "loud" or "quiet" by the samples' level, reported
 * with TranscriptionResultChanged, and each second of it ends a sentence with SentenceEnd.
 * StopTranscription ends the unfinished sentence, then TranscriptionCompleted follows. The client's
 * text messages are kept for tests to read.
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class TranscriptionGateway implements Closeable {
    private static final int SUCCESS = 20000000;
    /** Bytes of 100 ms of 16 kHz 16-bit mono PCM: one word. */
    private static final int WORD_BYTES = 16000 * 2 / 10;
    private static final int WORDS_PER_SENTENCE = 10;

    public final MockWebServer server = new MockWebServer();
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();

    public TranscriptionGateway(final String token) throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String given = request.getRequestUrl().queryParameter("token");
                return new MockResponse().withWebSocketUpgrade(new Session(token.equals(given)));
            }
        });
        server.start();
    }

    public String url(String path) {
        return server.url(path).toString().replaceFirst("^http", "ws");
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    private class Session extends WebSocketListener {
        private final boolean authorized;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private final StringBuilder sentence = new StringBuilder();
        private int words;
        private boolean started;
        private String taskId = "";

        Session(boolean authorized) {
            this.authorized = authorized;
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            try {
                JSONObject message = new JSONObject(text);
                received.add(message);
                JSONObject header = message.getJSONObject("header");
                taskId = header.getString("task_id");
                String name = header.getString("name");
                if ("StartTranscription".equals(name)) {
                    String format = message.getJSONObject("payload").optString("format");
                    if (!authorized) {
                        reply(ws, "TaskFailed", 40000001, "invalid token", new JSONObject());
                    } else if (!"pcm".equals(format)) {
                        reply(ws, "TaskFailed", SUCCESS, "", new JSONObject().put("message", "unsupported format " + format));
                    } else {
                        started = true;
                        reply(ws, "TranscriptionStarted", SUCCESS, "", new JSONObject());
                    }
                } else if ("StopTranscription".equals(name)) {
                    started = false;
                    endSentence(ws);
                    reply(ws, "TranscriptionCompleted", SUCCESS, "", new JSONObject());
                }
            } catch (JSONException e) {
                ws.close(1003, e.getMessage());
            }
        }

        @Override
        public void onMessage(WebSocket ws, ByteString bytes) {
            if (!started) return;
            pending.write(bytes.toByteArray(), 0, bytes.size());
            byte[] pcm = pending.toByteArray();
            int used = 0;
            try {
                for (; used + WORD_BYTES <= pcm.length; used += WORD_BYTES) {
                    long level = 0;
                    for (int i = used; i < used + WORD_BYTES; i += 2) {
                        level += Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)));
                    }
                    if (words++ > 0) sentence.append(' ');
                    sentence.append(level / (WORD_BYTES / 2) > 1000 ? "loud" : "quiet");
                    reply(ws, "TranscriptionResultChanged", SUCCESS, "", result());
                    if (words == WORDS_PER_SENTENCE) endSentence(ws);
                }
            } catch (JSONException e) {
                ws.close(1011, e.getMessage());
            }
            pending.reset();
            pending.write(pcm, used, pcm.length - used);
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
        }

        private void endSentence(WebSocket ws) throws JSONException {
            if (words == 0) return;
            reply(ws, "SentenceEnd", SUCCESS, "", result());
            sentence.setLength(0);
            words = 0;
        }

        private JSONObject result() throws JSONException {
            return new JSONObject().put("result", sentence.toString());
        }

        private void reply(WebSocket ws, String name, int status, String statusText, JSONObject payload)
                throws JSONException {
            JSONObject header = new JSONObject()
                    .put("namespace", "SpeechTranscriber")
                    .put("name", name)
                    .put("status", status)
                    .put("status_text", statusText)
                    .put("task_id", taskId);
            ws.send(new JSONObject().put("header", header).put("payload", payload).toString());
        }
    }
}
