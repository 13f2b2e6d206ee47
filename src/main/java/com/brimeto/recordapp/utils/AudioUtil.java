package com.brimeto.recordapp.utils;

import android.content.Context;
import android.util.Log;

import com.czt.mp3recorder.util.LameUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Helper class for audio
 */
public class AudioUtil {

    private static final int DEFAULT_LAME_MP3_QUALITY = 7; //DEFAULT_LAME_MP3_QUALITY	编码质量
    private static final int DEFAULT_LAME_IN_CHANNEL = 1; //DEFAULT_LAME_IN_CHANNEL	输入通道数1 单声道，2 立体声
    private static final int DEFAULT_LAME_MP3_BIT_RATE = 32;
    private static final int DEFAULT_SAMPLING_RATE = 44100;
    private static final int DEFAULT_LAME_MODE = 3;

    /**
     * Reads the bytes as 16-bit little-endian samples. An odd trailing byte is dropped, so 8094
     * bytes give 4047 shorts.
     */
    public static short[] toShorts(byte[] audioData) {
        short[] sData = new short[audioData.length / 2];

        ByteBuffer.wrap(audioData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sData);
        return sData;
    }

    /**
     * Gives null when the input cannot be read or the MP3 cannot be written.
     */
    public static File compressAudio(Context context, String inputFile) {

        // This must run before any encode or flush call below.
        LameUtil.init(DEFAULT_SAMPLING_RATE, DEFAULT_LAME_IN_CHANNEL, DEFAULT_SAMPLING_RATE, DEFAULT_LAME_MP3_BIT_RATE, DEFAULT_LAME_MP3_QUALITY);

        String cachePath = ConfigUtil.getInstance().getCachePath(context);
        // Each call writes a new file in the cache directory, named by the current time in
        // milliseconds, so earlier outputs are kept.
        File outputFile = new File(cachePath, System.currentTimeMillis() + ".mp3");
        try {
            byte[] buffer = new byte[8094];
            final int BUFFER_SIZE = buffer.length;
            // The output buffer is sized from the input buffer: 8094 * 2 * 1.25 + 7200 = 27435
            // bytes.
            final int MP3_BUFFER_SIZE = (int) (BUFFER_SIZE * 2 * 1.25 + 7200);
            byte[] mp3Buffer = new byte[MP3_BUFFER_SIZE];

            FileInputStream pcmReader = new FileInputStream(inputFile);
            FileOutputStream mp3Writer = new FileOutputStream(outputFile);

            pcmReader.skip(44); // Skip wave header

            int readSize;
            while ((readSize = pcmReader.read(buffer)) != -1) {
                short[] pcm = AudioUtil.toShorts(buffer);
                // Only the samples just read: after a short last read, the rest of the buffer
                // still holds the previous chunk.
                int encodedSize = LameUtil.encode(pcm, pcm, readSize / 2, mp3Buffer);

                if (encodedSize > 0) {
                    mp3Writer.write(mp3Buffer, 0, encodedSize);
                }
            }

            // After all PCM has been fed, this writes out the encoder's remaining frames. It has
            // to come before the writer is closed.
            int flushResult = LameUtil.flush(mp3Buffer);
            mp3Writer.write(mp3Buffer, 0,
                    flushResult);
            mp3Writer.close();
            pcmReader.close();
        } catch (IOException e) {
            Log.e("AudioUtil", "cannot compress " + inputFile, e);
            outputFile.delete();
            outputFile = null;
        }
        // This pairs with the init call above. It is reached whether or not the try block threw an
        // IOException.
        LameUtil.close();

        return outputFile;
    }

    /**
     * This is the same conversion as toShorts, but null input gives null instead of an exception.
     */
    private static short[] bytesToShort(byte[] bytes) {
        short[] s = null;
        if (bytes != null) {
            s = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        }
        return s;
    }
}
