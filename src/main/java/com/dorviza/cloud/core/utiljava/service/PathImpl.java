/*
 * Percent-decodes one path segment by hand. It rewrites the segment's own ASCII byte array in
 * place and then reads the kept bytes as UTF-8, so escaped multi-byte sequences such as "%C3%A9"
 * come back as one character.
 */
package com.dorviza.cloud.core.utiljava.service;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/*package*/ class PathImpl {

  /**
   * The single ASCII byte of "%", compared against each byte of the segment.
   */
  private static final byte pct = "%".getBytes(StandardCharsets.US_ASCII)[0];

  /**
   * decodes the percent-encoded bytes of a path segment and reads the result as UTF-8
   */
  /*package*/ static String decodePathSegment(final String string) {
    // Characters outside ASCII become '?' here, so the input is expected to be fully escaped
    // already.
    final byte[] buf = string.getBytes(StandardCharsets.US_ASCII);
    int written = 0;
    final char[] hex = new char[2];
    int next = 0;
    while (next < buf.length) {
      if (buf[next] == pct) {
        // next two bytes are a hex encoded number
        next++;
        // Two hex digits must follow the "%"; a trailing "%" or "%2" throws
        // IllegalArgumentException.
        if (next + 2 > buf.length) {
          throw new IllegalArgumentException("incomplete escape in " + string);
        }
        hex[0] = asciibyteToChar(buf[next++]);
        hex[1] = asciibyteToChar(buf[next++]);
        try {
          // Writing into the same buffer works because written never gets ahead of next; "a%20b"
          // ends as the bytes a, 0x20, b, that is "a b".
          buf[written++] = Hex.decodeHex(hex)[0];
          continue;
        } catch (final DecoderException e) {
          throw new IllegalArgumentException(e);
        }
      }
      buf[written++] = buf[next++];
    }
    return new String(Arrays.copyOf(buf, written), StandardCharsets.UTF_8);
  }

  static char asciibyteToChar(final byte b) {
    byte[] a = new byte[1];
    a[0] = b;
    final ByteBuffer buf = ByteBuffer.wrap(a);
    return StandardCharsets.US_ASCII.decode(buf).get();
  }

}
