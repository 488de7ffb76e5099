/*
 * Tests SoundFile on MP3 bytes built in memory. frames makes runs of frames with one header,
 * concat joins them with tag blocks, and write saves the result as a temporary file whose path
 * goes to SoundFile.create. The checks cover frame counts and millisecond durations for MPEG-1 and
 * MPEG-2 Layer III, skipping a leading ID3v2 tag by its declared size and stopping at a trailing
 * ID3v1 tag. They also cover WriteFile copying whole frames byte for byte and clamping its range,
 * and create giving null for bad input or when the listener returns false.
 */
package com.Ixvoro.Ringtones.ringtonemaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class SoundFileTest {
    // MPEG-1 Layer III, 128 kbps, 44100 Hz, no padding, stereo: 417 bytes, 1152 samples.
    private static final int MPEG1_HEADER = 0xFFFB9000;
    /**
     * 144 × 128000 / 44100 = 417.96, truncated to 417.
     */
    private static final int MPEG1_LENGTH = 417;
    // MPEG-2 Layer III, 64 kbps, 22050 Hz, no padding, stereo: 208 bytes, 576 samples.
    private static final int MPEG2_HEADER = 0xFFF38000;
    /**
     * 72 × 64000 / 22050 = 208.98, truncated to 208.
     */
    private static final int MPEG2_LENGTH = 208;

    /**
     * JUnit deletes this folder after each test, so files never leak between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** count frames; each frame's body is filled with its index so frames are told apart. */
    private static byte[] frames(int header, int length, int count) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            byte[] frame = new byte[length];
            // (byte) i wraps after 256 frames, so in the 400-frame test frames 0 and 256 share a
            // fill value; comparisons by byte range still tell frames apart by position.
            Arrays.fill(frame, (byte) i);
            // The header goes big-endian into the first four bytes, over the fill; >>> shifts in
            // zeros and each cast keeps the low 8 bits.
            frame[0] = (byte) (header >>> 24);
            frame[1] = (byte) (header >>> 16);
            frame[2] = (byte) (header >>> 8);
            frame[3] = (byte) header;
            out.write(frame, 0, length);
        }
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private File write(byte[] data) throws IOException {
        File file = tmp.newFile();
        // try-with-resources closes the stream, so every byte is on disk before create reads the
        // path.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    @Test
    public void countsFramesAndDuration() throws IOException {
        SoundFile mpeg1 = SoundFile.create(write(frames(MPEG1_HEADER, MPEG1_LENGTH, 100)).getPath(), null);
        assertEquals(100, mpeg1.getNumFrames());
        // 100 × 1152 × 1000 / 44100 = 2612.24, and long division gives 2612 ms.
        assertEquals(100 * 1152 * 1000L / 44100, mpeg1.getDuration());

        SoundFile mpeg2 = SoundFile.create(write(frames(MPEG2_HEADER, MPEG2_LENGTH, 100)).getPath(), null);
        assertEquals(100, mpeg2.getNumFrames());
        // 100 × 576 × 1000 / 22050 also gives 2612 ms, since MPEG-2 halves both the samples per
        // frame and the sample rate.
        assertEquals(100 * 576 * 1000L / 22050, mpeg2.getDuration());
    }

    @Test
    public void skipsId3v2TagAndStopsAtId3v1Tag() throws IOException {
        // 1000-byte tag body: syncsafe size 0x07 0x68 = 7 * 128 + 104. The body holds two
        // MPEG-2 frames that would be counted if the tag were not skipped by its size.
        byte[] id3 = new byte[10 + 1000];
        id3[0] = 'I';
        id3[1] = 'D';
        id3[2] = '3';
        // Byte 3 of an ID3v2 header is the major version; bytes 6 to 9 hold the syncsafe size, and
        // only the last two are non-zero here.
        id3[3] = 4;
        id3[8] = 0x07;
        id3[9] = 0x68;
        System.arraycopy(frames(MPEG2_HEADER, MPEG2_LENGTH, 2), 0, id3, 100, 2 * MPEG2_LENGTH);
        // An ID3v1 tag is a fixed 128-byte block that starts with "TAG" and sits after the audio.
        byte[] id3v1 = new byte[128];
        id3v1[0] = 'T';
        id3v1[1] = 'A';
        id3v1[2] = 'G';

        SoundFile soundFile = SoundFile.create(
                write(concat(id3, frames(MPEG1_HEADER, MPEG1_LENGTH, 10), id3v1)).getPath(), null);
        // Only the 10 MPEG-1 frames count: not the two frames inside the tag, and not the trailing
        // 128 bytes.
        assertEquals(10, soundFile.getNumFrames());
    }

    @Test
    public void writeFileCopiesTheChosenFrames() throws IOException {
        byte[] audio = frames(MPEG1_HEADER, MPEG1_LENGTH, 400);
        SoundFile soundFile = SoundFile.create(write(audio).getPath(), null);
        // 44100 / 1152 = 38.28 frames per second
        int start = soundFile.secondsToFrames(2);
        int end = soundFile.secondsToFrames(5 - 0.04);
        assertEquals(77, start);
        assertEquals(190, end);

        File cut = new File(tmp.getRoot(), "cut.mp3");
        soundFile.WriteFile(cut, start, end - start);
        // The output is exactly frames 77 to 189 of the source, with no header or tag added.
        assertArrayEquals(Arrays.copyOfRange(audio, start * MPEG1_LENGTH, end * MPEG1_LENGTH),
                Files.readAllBytes(cut.toPath()));
        // 190 - 77 = 113 frames when read back.
        assertEquals(end - start, SoundFile.create(cut.getPath(), null).getNumFrames());

        // A range running past the end is clamped to the last frame.
        soundFile.WriteFile(cut, 390, 50);
        // Frames 390 to 399 remain: 10 × 417 = 4170 bytes.
        assertEquals(10 * MPEG1_LENGTH, cut.length());
    }

    @Test(expected = IOException.class)
    public void writeFileWithoutFramesThrows() throws IOException {
        SoundFile soundFile = SoundFile.create(write(frames(MPEG2_HEADER, MPEG2_LENGTH, 5)).getPath(), null);
        // A count of 0 frames is expected to throw, though start 3 is within the 5 frames.
        soundFile.WriteFile(new File(tmp.getRoot(), "empty.mp3"), 3, 0);
    }

    @Test
    public void unreadableFilesGiveNull() throws IOException {
        // A missing file, text with no frame header, and an empty file each give null rather than
        // an exception.
        assertNull(SoundFile.create(new File(tmp.getRoot(), "missing.mp3").getPath(), null));
        assertNull(SoundFile.create(write("not an mp3 at all\n".getBytes("UTF-8")).getPath(), null));
        assertNull(SoundFile.create(write(new byte[0]).getPath(), null));
    }

    @Test
    public void stoppingTheListenerGivesNull() throws IOException {
        String path = write(frames(MPEG1_HEADER, MPEG1_LENGTH, 50)).getPath();
        // The listener returns true until the value passed reaches 0.5 and false from then on; the
        // expected null shows that a false return ends loading without a result.
        assertNull(SoundFile.create(path, fraction -> fraction < 0.5));
    }
}
