/*
 * Streams microphone audio to a speech-transcription WebSocket service and reports progress and
 * text through a Listener. start validates the auth JSON (gateway, token, appkey) and the record
 * permission, then opens the socket with the URL-encoded token appended. onOpen sends
 * StartTranscription, and only the server's TranscriptionStarted reply launches the capture loop
 * on a single background thread, which sends raw 16-bit PCM chunks as binary frames. Text replies
 * update interim and finalized text; stop either asks the server to finish or cancels at once, and
 * the completed flag gates most terminal reports.
 */
package com.valvozo.study;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the Aliyun ISI real-time ASR workflow.
 *
 * Opens the given WebSocket gateway with a token, starts the task, streams 16k mono PCM,
 * and sends StopTranscription when stopped.
 */
public class AliyunIsiAsrClient {
    private static final String TAG = "AliyunIsiAsrClient";
    private static final int SAMPLE_RATE = 16000;
    /**
     * Header status counted as success along with 0; any other status ends the session as a
     * failure.
     */
    private static final int ISI_SUCCESS_STATUS = 20000000;
    /**
     * 5 * 60 * 1000 = 300000 ms, measured from the TranscriptionStarted reply; the capture loop
     * calls stop(false) once it is reached.
     */
    private static final long MAX_RECORD_MS = 5 * 60 * 1000L;

    /**
     * Callbacks arrive on OkHttp's WebSocket threads, on the capture executor, or on the thread
     * calling start/stop, so implementations must cope with calls off the main thread.
     */
    public interface Listener {
        void onStartTime(long value);
        void onEndTime(long value);
        void onVoiceId(String value);
        void onResultText(String value);
        void onStatus(String value);
        void onError(String value);
    }

    private final Listener listener;
    private final OkHttpClient okHttpClient;
    /**
     * One thread, so only one capture loop runs at a time; a new loop queues behind one that has
     * not yet exited. The thread ends after a minute idle, so a discarded client leaves none.
     */
    private final ExecutorService executor =
            new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * True while the capture loop should keep reading; clearing it lets the loop exit after its
     * current read.
     */
    private final AtomicBoolean recording = new AtomicBoolean(false);
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    /**
     * Makes onClosed and markEndIfNeeded report onCancel instead of onEnd.
     */
    private final AtomicBoolean cancelRequested = new AtomicBoolean(false);
    /**
     * Once set, stop does nothing and onClosed reports nothing further for this session.
     */
    private final AtomicBoolean completed = new AtomicBoolean(false);

    private AudioRecord audioRecord;
    private WebSocket webSocket;
    /**
     * Hash of taskId returned from start; it is never sent to the server.
     */
    private int requestId;
    private long recordStartMs;
    private String taskId = "";
    /**
     * Sentences from SentenceEnd joined by CRLF; interimText holds the current unfinished
     * sentence.
     */
    private final StringBuilder finalizedText = new StringBuilder();
    private String interimText = "";
    /**
     * Volatile because it is written on the WebSocket thread when the socket opens and read by
     * stop on the caller's thread; while still empty, StopTranscription is skipped.
     */
    private volatile String currentAppkey = "";

    public AliyunIsiAsrClient(Listener listener) {
        this.listener = listener;
        this.okHttpClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .build();
    }

    /**
     * Requires a non-null auth. Returns requestId even on early failure; each early failure
     * reports onError then onFailure without opening a socket.
     */
    public synchronized int start(Activity activity, final JSONObject auth) {
        // Tears down any previous session's socket and recorder before its state is reset.
        release();
        finalizedText.setLength(0);
        interimText = "";
        // taskId is a fresh 32-hex-character id; its String hashCode becomes the int handed back
        // to the caller.
        requestId = (taskId = guid32()).hashCode();
        stopRequested.set(false);
        cancelRequested.set(false);
        completed.set(false);

        // Reported before validation, so failure paths still follow onVoiceId and onStart.
        listener.onVoiceId(taskId);
        listener.onStatus("onStart");

        final String gateway = auth.optString("gateway", "");
        final String token = auth.optString("token", "");
        final String appkey = auth.optString("appkey", "");
        if (TextUtils.isEmpty(gateway) || TextUtils.isEmpty(token) || TextUtils.isEmpty(appkey)) {
            listener.onError("code=missing_auth,msg=gateway/token/appkey required");
            listener.onStatus("onFailure");
            return requestId;
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            listener.onError("code=no_permission,msg=RECORD_AUDIO not granted");
            listener.onStatus("onFailure");
            return requestId;
        }

        String url;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(gateway);
            // A gateway with no query string gets "?token=…", one that already has a query gets
            // "&token=…".
            sb.append(gateway.contains("?") ? "&" : "?");
            sb.append("token=");
            sb.append(URLEncoder.encode(token, "UTF-8"));
            url = sb.toString();
        } catch (Exception e) {
            listener.onError("code=url_error,msg=" + e.getMessage());
            listener.onStatus("onFailure");
            return requestId;
        }

        Request request = new Request.Builder().url(url).build();
        // Connecting is asynchronous: start returns before onOpen runs.
        webSocket = okHttpClient.newWebSocket(request, new WebSocketListener() {
            // A socket of an earlier session, closing after start began a new one, reports nothing.
            // Each callback holds the client's lock, as start and stop do, so a session cannot
            // change between its check and what it does.
            private final String session = taskId;

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                synchronized (AliyunIsiAsrClient.this) {
                    if (session == taskId) sendStartTranscription(auth, appkey);
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                synchronized (AliyunIsiAsrClient.this) {
                    if (session == taskId && !completed.get()) handleTextMessage(text);
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                synchronized (AliyunIsiAsrClient.this) {
                    if (session != taskId) return;
                    // compareAndSet reports the failure only if nothing has already ended the session.
                    if (completed.compareAndSet(false, true)) {
                        String suffix = response != null ? ",http=" + response.code() : "";
                        listener.onError("code=ws_failure,msg=" + (t != null ? t.getMessage() : "unknown") + suffix);
                        listener.onStatus("onFailure");
                    }
                    stopRecordingOnly();
                }
            }

            // A close without TranscriptionCompleted still ends the session as onEnd or onCancel.
            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                synchronized (AliyunIsiAsrClient.this) {
                    if (session != taskId) return;
                    stopRecordingOnly();
                    if (!completed.get()) {
                        if (cancelRequested.get()) {
                            listener.onStatus("onCancel");
                        } else {
                            markEndIfNeeded();
                        }
                    }
                }
            }
        });
        return requestId;
    }

    /**
     * cancel=true stops capture, sends StopTranscription, closes the socket and reports onCancel
     * immediately; cancel=false only stops capture and sends StopTranscription, leaving onEnd to
     * TranscriptionCompleted or the socket closing.
     */
    public synchronized void stop(boolean cancel) {
        if (completed.get()) return;
        // For a non-cancel stop, markEndIfNeeded reports a second end time later.
        listener.onEndTime(System.currentTimeMillis());
        stopRecordingOnly();
        if (cancel) {
            cancelRequested.set(true);
            // Set first, so the gateway's answers to StopTranscription are not reported; a capture
            // failure that already ended the session keeps its report.
            if (!completed.compareAndSet(false, true)) return;
            sendStopTranscription(currentAppkey);
            closeWebSocket("cancel");
            listener.onStatus("onCancel");
            return;
        }
        stopRequested.set(true);
        sendStopTranscription(currentAppkey);
    }

    public void release() {
        stopRecordingOnly();
        closeWebSocket("release");
    }

    /**
     * The field is cleared before closing so other senders see null and skip sending; 1000 is the
     * normal-closure code.
     */
    private void closeWebSocket(String reason) {
        WebSocket ws = webSocket;
        webSocket = null;
        if (ws != null) {
            try { ws.close(1000, reason); } catch (Exception ignored) {}
        }
    }

    /**
     * Keys of auth's "transcription" object are copied into the payload first, then format and
     * sample_rate are filled only if absent: {"x":1} yields x=1, format "pcm", sample_rate 16000.
     */
    private void sendStartTranscription(JSONObject auth, String appkey) {
        // Stored first so a later stop can send StopTranscription.
        currentAppkey = appkey;
        try {
            JSONObject payload = new JSONObject();
            JSONObject transcription = auth.optJSONObject("transcription");
            if (transcription != null) {
                copyJson(transcription, payload);
            }
            if (!payload.has("format")) payload.put("format", "pcm");
            if (!payload.has("sample_rate")) payload.put("sample_rate", SAMPLE_RATE);

            JSONObject header = new JSONObject();
            header.put("message_id", guid32());
            header.put("task_id", taskId);
            header.put("namespace", "SpeechTranscriber");
            header.put("name", "StartTranscription");
            header.put("appkey", appkey);

            JSONObject root = new JSONObject();
            root.put("header", header);
            root.put("payload", payload);
            // The socket may already have been cleared by release or a cancel before onOpen ran.
            WebSocket ws = webSocket;
            if (ws != null) {
                ws.send(root.toString());
            }
        } catch (JSONException e) {
            listener.onError("code=start_json,msg=" + e.getMessage());
            listener.onStatus("onFailure");
            completed.set(true);
            release();
        }
    }

    /**
     * Falls back to currentAppkey when the argument is empty; returns silently without a socket or
     * appkey.
     */
    private void sendStopTranscription(String appkey) {
        WebSocket ws = webSocket;
        if (ws == null) return;
        if (TextUtils.isEmpty(appkey)) appkey = currentAppkey;
        if (TextUtils.isEmpty(appkey)) return;
        try {
            JSONObject header = new JSONObject();
            header.put("message_id", guid32());
            header.put("task_id", taskId);
            header.put("namespace", "SpeechTranscriber");
            header.put("name", "StopTranscription");
            header.put("appkey", appkey);
            JSONObject root = new JSONObject();
            root.put("header", header);
            root.put("payload", new JSONObject());
            ws.send(root.toString());
        } catch (JSONException e) {
            Log.w(TAG, "StopTranscription failed", e);
        }
    }

    /**
     * Checks run in order: error status, then TaskFailed, then dispatch on header name; unknown
     * names are ignored. A missing header means an empty name and a success status.
     */
    private void handleTextMessage(String text) {
        try {
            JSONObject root = new JSONObject(text);
            JSONObject header = root.optJSONObject("header");
            String name = header != null ? header.optString("name", "") : "";
            int status = header != null ? header.optInt("status", ISI_SUCCESS_STATUS) : ISI_SUCCESS_STATUS;
            String statusText = header != null ? header.optString("status_text", "") : "";
            // Status 0 or 20000000 passes; any other value stops capture, closes the socket and
            // reports failure.
            if (status != 0 && status != ISI_SUCCESS_STATUS) {
                listener.onError("code=" + status + ",msg=" + statusText);
                listener.onStatus("onFailure");
                completed.set(true);
                stopRecordingOnly();
                closeWebSocket("error");
                return;
            }
            if ("TaskFailed".equals(name)) {
                JSONObject payload = root.optJSONObject("payload");
                listener.onError("code=task_failed,msg=" + (payload != null ? payload.toString() : text));
                listener.onStatus("onFailure");
                completed.set(true);
                stopRecordingOnly();
                closeWebSocket("task_failed");
                return;
            }

            JSONObject payload = root.optJSONObject("payload");
            if (payload == null) payload = new JSONObject();
            if ("TranscriptionStarted".equals(name)) {
                startRecordingIfNeeded();
            } else if ("TranscriptionResultChanged".equals(name)) {
                // Each ResultChanged replaces the interim text whole rather than appending to it.
                interimText = payload.optString("result", "");
                publishResultText();
            } else if ("SentenceEnd".equals(name)) {
                String sentence = payload.optString("result", "");
                if (!TextUtils.isEmpty(sentence)) {
                    // CRLF goes only between sentences; an empty result adds nothing but still
                    // clears the interim text.
                    if (finalizedText.length() > 0) finalizedText.append("\r\n");
                    finalizedText.append(sentence);
                }
                interimText = "";
                publishResultText();
            } else if ("TranscriptionCompleted".equals(name)) {
                // Closed before the end is reported, so a start made on onEnd keeps its new socket;
                // markEndIfNeeded reports once, whether here or from onClosed.
                closeWebSocket("completed");
                markEndIfNeeded();
            }
        } catch (JSONException e) {
            Log.w(TAG, "Bad ISI message: " + text, e);
        }
    }

    /**
     * Example: finalized "a\r\nb" with interim "c" gives "a\r\nb\r\nc"; with nothing finalized it
     * gives just "c".
     */
    private void publishResultText() {
        String merged = finalizedText.toString();
        if (!TextUtils.isEmpty(interimText)) {
            merged = merged.length() > 0 ? merged + "\r\n" + interimText : interimText;
        }
        listener.onResultText(merged);
    }

    private void startRecordingIfNeeded() {
        // getAndSet makes a repeated TranscriptionStarted a no-op while a loop is running.
        if (recording.getAndSet(true)) return;
        recordStartMs = System.currentTimeMillis();
        listener.onStartTime(recordStartMs);
        listener.onStatus("onIng");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // If the minimum-size query fails, 16000 * 2 = 32000 bytes (one second) is used; a
                // chunk is never below 16000 * 2 / 10 = 3200 bytes.
                int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (minSize <= 0) minSize = SAMPLE_RATE * 2;
                // At least 100 ms of 16-bit mono PCM per chunk.
                final int chunkSize = Math.max(minSize, SAMPLE_RATE * 2 / 10);
                try {
                    // Kept in a local too, as stop or release may clear the field while the loop runs.
                    final AudioRecord record = audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, chunkSize);
                    // Ends the session like the other failures; finally still releases the recorder.
                    if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                        if (completed.compareAndSet(false, true)) {
                            listener.onError("code=audio_init,msg=AudioRecord not initialized");
                            listener.onStatus("onFailure");
                        }
                        recording.set(false);
                        closeWebSocket("audio_init");
                        return;
                    }
                    byte[] buffer = new byte[chunkSize];
                    record.startRecording();
                    // Chunks read while the socket field is null are dropped.
                    while (recording.get()) {
                        int read = record.read(buffer, 0, buffer.length);
                        if (read > 0) {
                            WebSocket ws = webSocket;
                            if (ws != null) {
                                ws.send(ByteString.of(buffer, 0, read));
                            }
                        }
                        // stop(false) sends StopTranscription and clears the flag; break exits
                        // straight away.
                        if (System.currentTimeMillis() - recordStartMs >= MAX_RECORD_MS) {
                            stop(false);
                            break;
                        }
                    }
                } catch (Exception e) {
                    if (completed.compareAndSet(false, true)) {
                        listener.onError("code=record_error,msg=" + e.getMessage());
                        listener.onStatus("onFailure");
                    }
                    closeWebSocket("record_error");
                } finally {
                    // Runs on every exit path, including the time limit, init failure and
                    // exceptions.
                    releaseAudioRecord();
                }
            }
        });
    }

    private void stopRecordingOnly() {
        recording.set(false);
        releaseAudioRecord();
    }

    /**
     * Swapping to null first means a second caller finds nothing to release; stop is called only
     * while recording, and each step's exception is swallowed.
     */
    private void releaseAudioRecord() {
        AudioRecord record = audioRecord;
        audioRecord = null;
        if (record != null) {
            try {
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) record.stop();
            } catch (Exception ignored) {}
            try { record.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * compareAndSet means this path reports onEndTime and onEnd/onCancel at most once.
     */
    private void markEndIfNeeded() {
        if (!completed.compareAndSet(false, true)) return;
        listener.onEndTime(System.currentTimeMillis());
        if (cancelRequested.get()) listener.onStatus("onCancel");
        else listener.onStatus("onEnd");
    }

    /**
     * Copies top-level keys only; an existing key in the target is overwritten.
     */
    private static void copyJson(JSONObject from, JSONObject to) throws JSONException {
        Iterator<String> it = from.keys();
        while (it.hasNext()) {
            String key = it.next();
            to.put(key, from.get(key));
        }
    }

    /**
     * Random UUID with hyphens removed: 32 lowercase hex characters.
     */
    private static String guid32() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
