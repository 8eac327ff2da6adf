package peldalin.latry_like;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * The app's Java audio engine, one instance. While running, it reads the microphone and hands each
 * frame to the C++ core, and plays on the speaker the frames the core gives back (8 kHz mono 16-bit).
 */
public class NativeAudioIO {
    private static final String TAG = "QSOLink_AudioIO";
    private static final int SAMPLE_RATE = 8000;
    private static final int FRAME_SAMPLES = 160; // 20 ms

    private volatile boolean running = false;
    private boolean forceVoip = false;
    private AudioRecord recorder;
    private AudioTrack player;
    private Thread worker;

    /** The context is the owning activity; the audio streams need none of their own. */
    public NativeAudioIO(Context context) {
    }

    /**
     * true: the next start takes the VoIP / Bluetooth SCO path (voice-communication source and
     * usage); false: the radio / media path (microphone source, media usage).
     */
    public void setForceVoip(boolean forceVoip) {
        this.forceVoip = forceVoip;
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized void start() {
        if (running) return;
        int source = forceVoip ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC;
        int usage = forceVoip ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_MEDIA;
        int minRecord = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int minPlay = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            recorder = new AudioRecord(source, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minRecord, FRAME_SAMPLES * 4));
            player = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(usage)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build())
                    .setBufferSizeInBytes(Math.max(minPlay, FRAME_SAMPLES * 4))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            recorder.startRecording();
            player.play();
        } catch (Exception e) {
            Log.e(TAG, "Audio start failed: " + e.getMessage());
            release();
            return;
        }
        MainActivity.enableHardwareAudioFix(recorder.getAudioSessionId());
        running = true;
        worker = new Thread(this::pump, "QSOLink-AudioIO");
        worker.start();
        Log.i(TAG, "Audio flow started (" + (forceVoip ? "VoIP/SCO" : "Radio/Media") + ")");
    }

    private void pump() {
        short[] mic = new short[FRAME_SAMPLES];
        short[] speaker = new short[FRAME_SAMPLES];
        while (running) {
            int read = recorder.read(mic, 0, FRAME_SAMPLES);
            if (read > 0) pushMicFrames(mic, read);
            int toPlay = pullSpeakerFrames(speaker);
            if (toPlay > 0) player.write(speaker, 0, toPlay);
        }
    }

    public synchronized void stop() {
        if (!running) return;
        running = false;
        try {
            worker.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        worker = null;
        release();
        Log.i(TAG, "Audio flow stopped");
    }

    private void release() {
        if (recorder != null) {
            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) recorder.stop();
            recorder.release();
            recorder = null;
        }
        if (player != null) {
            if (player.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) player.stop();
            player.release();
            player = null;
        }
    }

    /** Hands captured microphone samples to the core. */
    private static native void pushMicFrames(short[] samples, int count);

    /** Fills the buffer with samples the core wants played; returns how many. */
    private static native int pullSpeakerFrames(short[] samples);
}
