/*
 * Stand-in for com.guagua's MP3Recorder, which no registry here serves: written from this app's caller
 * (ManageRecorder), with only the members it uses. Records the microphone with AudioRecord (PCM 16-bit mono,
 * 44.1 kHz) in a thread, encodes it to MP3 with jump3r (de.sciss:jump3r, pure Java LAME) into the file set by
 * setRecordFile, and reports the level of each buffer in decibels (20·log10 of its RMS, 0 to about 90)
 * through RecordDecibelListener, from the recording thread. Needs the RECORD_AUDIO permission.
 */
package com.guagua.mp3recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MP3Recorder {
    public interface RecordDecibelListener {
        void decibelValueCallback(double decibel);
    }

    private static final int SAMPLE_RATE = 44100;
    private static final int BITRATE_KBPS = 64;
    /** LAME quality, 0 best to 9 fastest: 7 keeps the pure Java encoder well ahead of real time. */
    private static final int QUALITY = 7;
    /** One read and one level report every 100 ms. */
    private static final int FRAME_SAMPLES = SAMPLE_RATE / 10;

    private File recordFile = null;
    private RecordDecibelListener decibelListener = null;
    private volatile boolean recording = false;
    private Thread thread = null;

    public void setRecordFile(File file) {
        recordFile = file;
    }

    public void setRecordDecibelListener(RecordDecibelListener listener) {
        decibelListener = listener;
    }

    /** Throws when the file cannot be opened or the microphone cannot be started. */
    public void start() throws IOException {
        if (recording) return;
        final OutputStream out = new FileOutputStream(recordFile);
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, FRAME_SAMPLES * 2) * 4);
        try {
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
                throw new IllegalStateException("AudioRecord not initialized");
            audioRecord.startRecording();
        } catch (RuntimeException e) {
            audioRecord.release();
            out.close();
            throw e;
        }
        recording = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(audioRecord, out);
            }
        }, "MP3Recorder");
        thread.start();
    }

    /** Stops the microphone and returns once the MP3 file is complete and closed. */
    public void stop() {
        recording = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    private void record(AudioRecord audioRecord, OutputStream out) {
        Lame lame = newLame();
        LameGlobalFlags gfp = lame.lame_init();
        gfp.num_channels = 1;
        gfp.in_samplerate = SAMPLE_RATE;
        gfp.mode = MPEGMode.MONO;
        gfp.brate = BITRATE_KBPS;
        gfp.quality = QUALITY;
        gfp.bWriteVbrTag = false;
        gfp.write_id3tag_automatic = false;
        short[] pcm = new short[FRAME_SAMPLES];
        int[] samples = new int[FRAME_SAMPLES];
        byte[] mp3 = new byte[(int) (1.25 * FRAME_SAMPLES) + 7200];
        try {
            if (lame.lame_init_params(gfp) < 0) throw new IOException("lame_init_params failed");
            while (recording) {
                int read = audioRecord.read(pcm, 0, pcm.length);
                if (read < 0) break;
                if (read == 0) continue;
                double sum = 0;
                for (int i = 0; i < read; i++) {
                    sum += (double) pcm[i] * pcm[i];
                    // The encoder takes full-scale ints: a 16-bit sample goes in the top half.
                    samples[i] = pcm[i] << 16;
                }
                double rms = Math.sqrt(sum / read);
                if (decibelListener != null)
                    decibelListener.decibelValueCallback(rms > 1 ? 20 * Math.log10(rms) : 0);
                int len = lame.lame_encode_buffer_int(gfp, samples, samples, read, mp3, 0, mp3.length);
                if (len > 0) out.write(mp3, 0, len);
            }
            int len = lame.lame_encode_flush(gfp, mp3, 0, mp3.length);
            if (len > 0) out.write(mp3, 0, len);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            recording = false;
            audioRecord.stop();
            audioRecord.release();
            lame.lame_close(gfp);
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Wires jump3r's encoder modules together (its own LameEncoder needs javax.sound, absent on Android). */
    private static Lame newLame() {
        Lame lame = new Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets p = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        p.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);
        return lame;
    }
}
