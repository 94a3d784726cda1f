package com.garvano.ramadan;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Artist, album and year of a file's ID3v2 tag; empty strings where a tag is missing. */
public class Id3Metadata {
    public String artist = "";
    public String album = "";
    public String year = "";

    /**
     * Reads the ID3v2.3 or 2.4 tag at the start of in: the 10-byte header and the tag bytes only,
     * nothing of the audio. A stream without such a tag gives empty fields.
     */
    public static Id3Metadata read(InputStream in) throws IOException {
        Id3Metadata metadata = new Id3Metadata();
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        data.readFully(header);
        int version = header[3];
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || (version != 3 && version != 4)) {
            return metadata;
        }
        byte[] tag = new byte[syncsafe(header, 6)];
        data.readFully(tag);
        int pos = 0;
        // An extended header (flag 0x40) is skipped; its size counts itself only in 2.4.
        if ((header[5] & 0x40) != 0) {
            pos = version == 4 ? syncsafe(tag, 0) : bigEndian(tag, 0) + 4;
        }
        // Frames: 4-byte id, size (syncsafe in 2.4), 2 flag bytes; zero bytes start the padding.
        while (pos + 10 <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
            int size = version == 4 ? syncsafe(tag, pos + 4) : bigEndian(tag, pos + 4);
            pos += 10;
            if (size < 0 || pos + size > tag.length) {
                break;
            }
            if (size == 0) {
                continue;
            }
            if (id.equals("TPE1")) {
                metadata.artist = text(tag, pos, size);
            } else if (id.equals("TALB")) {
                metadata.album = text(tag, pos, size);
            } else if (id.equals("TYER") || id.equals("TDRC")) {
                // TDRC (2.4) is a timestamp such as 2019-05-01; its year is the first four digits.
                String value = text(tag, pos, size);
                metadata.year = value.length() > 4 ? value.substring(0, 4) : value;
            }
            pos += size;
        }
        return metadata;
    }

    /** A text frame's value: an encoding byte, then the text up to the first terminator. */
    private static String text(byte[] b, int pos, int size) {
        Charset charset;
        switch (b[pos]) {
            case 1: charset = StandardCharsets.UTF_16; break;
            case 2: charset = StandardCharsets.UTF_16BE; break;
            case 3: charset = StandardCharsets.UTF_8; break;
            default: charset = StandardCharsets.ISO_8859_1;
        }
        String value = new String(b, pos + 1, size - 1, charset);
        int end = value.indexOf('\0');
        return (end >= 0 ? value.substring(0, end) : value).trim();
    }

    private static int syncsafe(byte[] b, int i) {
        return (b[i] & 0x7f) << 21 | (b[i + 1] & 0x7f) << 14 | (b[i + 2] & 0x7f) << 7 | (b[i + 3] & 0x7f);
    }

    private static int bigEndian(byte[] b, int i) {
        return (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
    }
}
