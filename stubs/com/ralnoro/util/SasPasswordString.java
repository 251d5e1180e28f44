/*
 * Stand-in for the Ralnoro utility library, which cannot be had: encodes text as
 * "{encoding}" followed by the Base64 of its UTF-8 bytes, and decodes it again.
 */
package com.ralnoro.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class SasPasswordString {

    private SasPasswordString() {
    }

    public static String encode(String encoding, String raw) throws SasPasswordEncodingException {
        return "{" + encoding + "}" + Base64.getEncoder().encodeToString(raw.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String encoded) throws SasPasswordEncodingException {
        int tagEnd = encoded.indexOf('}');
        if (!encoded.startsWith("{") || tagEnd < 0) {
            throw new SasPasswordEncodingException("No encoding tag in the text.", null);
        }
        try {
            return new String(Base64.getDecoder().decode(encoded.substring(tagEnd + 1)), StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e) {
            throw new SasPasswordEncodingException("The text is not Base64.", e);
        }
    }
}
