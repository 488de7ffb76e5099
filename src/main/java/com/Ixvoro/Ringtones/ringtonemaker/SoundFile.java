package com.Ixvoro.Ringtones.ringtonemaker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * An MP3 file seen as a list of MPEG audio frames. Only the frame headers are read, nothing is
 * decoded, so a cut is a byte-exact copy of whole frames.
 */
public class SoundFile {

    public interface ProgressListener {
        /**
         * Called while the file is scanned. Returning false stops the scan, and create returns
         * null.
         */
        boolean reportProgress(double fractionComplete);
    }

    // Bitrates in kbps, indexed by the header's bitrate index.
    private static final int[][] BITRATES = {
            {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448}, // MPEG-1 Layer I
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},    // MPEG-1 Layer II
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},     // MPEG-1 Layer III
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},    // MPEG-2/2.5 Layer I
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},         // MPEG-2/2.5 Layer II, III
    };

    // Sample rates indexed by the header's version bits (0 = MPEG-2.5, 1 reserved, 2 = MPEG-2, 3 = MPEG-1).
    private static final int[][] SAMPLE_RATES = {
            {11025, 12000, 8000},
            null,
            {22050, 24000, 16000},
            {44100, 48000, 32000},
    };

    // Sync, version, layer and sample rate bits: these stay the same for every frame of a stream.
    private static final int STREAM_MASK = 0xFFFE0C00;

    // How far past the ID3v2 tag the first frame is looked for.
    private static final int SEARCH_LIMIT = 64 * 1024;

    private final File mInputFile;
    private int mSampleRate;
    private int mSamplesPerFrame;
    private int mNumFrames;
    // Frame i occupies [mFrameOffsets[i], mFrameOffsets[i + 1]); frames are contiguous.
    private long[] mFrameOffsets = new long[1024];

    private SoundFile(File inputFile) {
        mInputFile = inputFile;
    }

    /**
     * Scans the MP3 file at path. Returns null when it cannot be read, holds no MPEG audio frames,
     * or the listener asked to stop.
     */
    public static SoundFile create(String path, ProgressListener listener) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        SoundFile soundFile = new SoundFile(new File(path));
        try {
            return soundFile.readFile(listener) ? soundFile : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Total length in milliseconds. */
    public long getDuration() {
        return (long) mNumFrames * mSamplesPerFrame * 1000L / mSampleRate;
    }

    public int getNumFrames() {
        return mNumFrames;
    }

    /** Index of the frame playing at the given time. */
    public int secondsToFrames(double seconds) {
        return (int) Math.round(seconds * mSampleRate / mSamplesPerFrame);
    }

    /**
     * Copies the frames [startFrame, startFrame + numFrames) to outputFile, clamped to the frames
     * the file holds. Throws when that leaves no frame, before outputFile is created.
     */
    public void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException {
        int start = Math.max(0, startFrame);
        int end = (int) Math.min((long) startFrame + numFrames, mNumFrames);
        if (start >= end) {
            throw new IOException("No frames to write: start " + startFrame + ", count " + numFrames);
        }
        long remaining = mFrameOffsets[end] - mFrameOffsets[start];
        byte[] buffer = new byte[64 * 1024];
        try (RandomAccessFile in = new RandomAccessFile(mInputFile, "r");
             OutputStream out = new FileOutputStream(outputFile)) {
            in.seek(mFrameOffsets[start]);
            while (remaining > 0) {
                int len = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (len < 0) {
                    throw new IOException("Unexpected end of " + mInputFile);
                }
                out.write(buffer, 0, len);
                remaining -= len;
            }
        }
    }

    private boolean readFile(ProgressListener listener) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(mInputFile, "r")) {
            long fileSize = in.length();
            long pos = findFirstFrame(in, skipId3v2(in, fileSize), fileSize);
            if (pos < 0) {
                return false;
            }
            int first = readHeader(in, pos, fileSize);
            mSampleRate = sampleRate(first);
            mSamplesPerFrame = samplesPerFrame(first);
            // A Xing/Info/VBRI frame holds no audio but the whole stream's frame count; a cut
            // that kept it would report the wrong length.
            if (isInfoFrame(in, pos, first)) {
                pos += frameLength(first);
            }

            mFrameOffsets[0] = pos;
            while (true) {
                int header = readHeader(in, pos, fileSize);
                int length = frameLength(header);
                if (length == 0 || (header & STREAM_MASK) != (first & STREAM_MASK)
                        || pos + length > fileSize) {
                    break;
                }
                pos += length;
                addFrameEnd(pos);
                if (listener != null && !listener.reportProgress((double) pos / fileSize)) {
                    return false;
                }
            }
            return mNumFrames > 0;
        }
    }

    private void addFrameEnd(long end) {
        if (mNumFrames + 2 > mFrameOffsets.length) {
            long[] grown = new long[mFrameOffsets.length * 2];
            System.arraycopy(mFrameOffsets, 0, grown, 0, mFrameOffsets.length);
            mFrameOffsets = grown;
        }
        mFrameOffsets[++mNumFrames] = end;
    }

    /** Returns the position after any ID3v2 tags at the start of the file. */
    private static long skipId3v2(RandomAccessFile in, long fileSize) throws IOException {
        long pos = 0;
        byte[] h = new byte[10];
        while (pos + 10 <= fileSize) {
            in.seek(pos);
            in.readFully(h);
            if (h[0] != 'I' || h[1] != 'D' || h[2] != '3' || (h[6] | h[7] | h[8] | h[9]) < 0) {
                break;
            }
            // Syncsafe size: four 7-bit bytes, excluding the 10-byte header and the optional footer.
            long size = (h[6] << 21) | (h[7] << 14) | (h[8] << 7) | h[9];
            pos += 10 + size + ((h[5] & 0x10) != 0 ? 10 : 0);
        }
        return pos;
    }

    /**
     * Returns the position of the first valid frame header at or after from (within SEARCH_LIMIT),
     * or -1. A candidate counts only when the next frame follows it or it ends the file, so stray
     * sync bytes in other data are not taken for audio.
     */
    private static long findFirstFrame(RandomAccessFile in, long from, long fileSize)
            throws IOException {
        if (from >= fileSize) {
            return -1;
        }
        byte[] buffer = new byte[(int) Math.min(SEARCH_LIMIT, fileSize - from)];
        in.seek(from);
        in.readFully(buffer);
        for (int i = 0; i + 4 <= buffer.length; i++) {
            if ((buffer[i] & 0xFF) != 0xFF) {
                continue;
            }
            int header = ((buffer[i] & 0xFF) << 24) | ((buffer[i + 1] & 0xFF) << 16)
                    | ((buffer[i + 2] & 0xFF) << 8) | (buffer[i + 3] & 0xFF);
            int length = frameLength(header);
            long end = from + i + length;
            if (length == 0 || end > fileSize) {
                continue;
            }
            int next = readHeader(in, end, fileSize);
            if (end == fileSize
                    || (frameLength(next) > 0 && (next & STREAM_MASK) == (header & STREAM_MASK))) {
                return from + i;
            }
        }
        return -1;
    }

    /** The 4 bytes at pos as a big-endian int, or 0 (never a valid header) past the end. */
    private static int readHeader(RandomAccessFile in, long pos, long fileSize) throws IOException {
        if (pos + 4 > fileSize) {
            return 0;
        }
        in.seek(pos);
        return in.readInt();
    }

    private static boolean isInfoFrame(RandomAccessFile in, long pos, int header) throws IOException {
        int length = frameLength(header);
        if (layer(header) != 3 || length < 40) {
            return false;
        }
        boolean mono = ((header >>> 6) & 3) == 3;
        int sideInfo = version(header) == 3 ? (mono ? 17 : 32) : (mono ? 9 : 17);
        byte[] frame = new byte[40];
        in.seek(pos);
        in.readFully(frame);
        String xing = new String(frame, 4 + sideInfo, 4, "ISO-8859-1");
        String vbri = new String(frame, 36, 4, "ISO-8859-1");
        return xing.equals("Xing") || xing.equals("Info") || vbri.equals("VBRI");
    }

    // 3 = MPEG-1, 2 = MPEG-2, 0 = MPEG-2.5, 1 reserved
    private static int version(int header) {
        return (header >>> 19) & 3;
    }

    // 1, 2 or 3; 4 means reserved
    private static int layer(int header) {
        return 4 - ((header >>> 17) & 3);
    }

    private static int sampleRate(int header) {
        int index = (header >>> 10) & 3;
        int[] rates = SAMPLE_RATES[version(header)];
        return rates == null || index == 3 ? 0 : rates[index];
    }

    private static int samplesPerFrame(int header) {
        int layer = layer(header);
        if (layer == 1) {
            return 384;
        }
        return layer == 3 && version(header) != 3 ? 576 : 1152;
    }

    /** Frame length in bytes, header included, or 0 when header is not a usable frame header. */
    private static int frameLength(int header) {
        int layer = layer(header);
        int bitrateIndex = (header >>> 12) & 15;
        int sampleRate = sampleRate(header);
        // Free-format (index 0) and bad (15) bitrates, reserved layer and emphasis are rejected.
        if ((header & 0xFFE00000) != 0xFFE00000 || layer == 4 || bitrateIndex == 0
                || bitrateIndex == 15 || sampleRate == 0 || (header & 3) == 2) {
            return 0;
        }
        boolean mpeg1 = version(header) == 3;
        int bitrate = BITRATES[mpeg1 ? layer - 1 : (layer == 1 ? 3 : 4)][bitrateIndex];
        int padding = (header >>> 9) & 1;
        if (layer == 1) {
            return (12000 * bitrate / sampleRate + padding) * 4;
        }
        if (layer == 3 && !mpeg1) {
            return 72000 * bitrate / sampleRate + padding;
        }
        return 144000 * bitrate / sampleRate + padding;
    }
}
