/*
 * Decides whether the voice feature is enabled by checking that a fixed system file contains a
 * fixed byte sequence. A missing or unreadable file counts as not allowed.
 */
package com.brabetro.tvvoice;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

final class VoiceEligibility {
    static boolean allowed() {
        return containsMarker(new File("/system/media/audio/ui/launcher.txt"));
    }

    // Streams the file and reports whether the marker byte sequence occurs anywhere in it.
    static boolean containsMarker(File file) {
        byte[] marker = {68, 105, 121, 66, 111, 120};
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            int matched = 0;
            for (int value = input.read(); value != -1; value = input.read()) {
                if (value == marker[matched]) {
                    matched++;
                    if (matched == marker.length) return true;
                } else {
                    // On a mismatch the count restarts at 1 if this byte starts the marker, else
                    // at 0; this is enough because the first marker byte does not occur again
                    // later in the marker.
                    matched = value == marker[0] ? 1 : 0;
                }
            }
        } catch (IOException | SecurityException ignored) {
        }
        return false;
    }
}
