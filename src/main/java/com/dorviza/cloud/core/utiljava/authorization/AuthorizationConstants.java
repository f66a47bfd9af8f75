/*
 * Shared rules and tokens for principal ids: the permitted character set, a regex built from it,
 * id checks that either return a result or throw, reusable string pieces, and the JSON mapper the
 * contexts use.
 */
package com.dorviza.cloud.core.utiljava.authorization;

import com.dorviza.cloud.core.utiljava.hackson.ObjectMapperBuilder;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.jooq.lambda.Seq;

public class AuthorizationConstants {

    // printable ASCII characters except '"' (0x22) and '\' (0x5C)
    public static final String PERMITTED_CHARS = Seq.of(Integer.valueOf('\u0021'))
            .concat(IntStream.rangeClosed('\u0023', '\u005B').boxed())
            .concat(IntStream.rangeClosed('\u005D', '\u007E').boxed()).map(c -> {
                // Each code point becomes a one-byte buffer, which is decoded as US-ASCII to give
                // that single character.
                ByteBuffer buffer = ByteBuffer.wrap(new byte[] { (byte) c.intValue() });
                return StandardCharsets.US_ASCII.decode(buffer).get();
            }).toString();

    /**
     * Escaping ^, [, ] and - keeps them literal inside the character class. The trailing + needs
     * at least one character, so an empty id never matches.
     */
    public static final Pattern PERMITTED_CHARS_PATTERN = Pattern.compile(
            "[" + PERMITTED_CHARS.replace("^", "\\^").replace("[", "\\[").replace("]", "\\]").replace("-", "\\-") + "]+");
    public static final String SPACE = " ";
    public static final String SCHEME = "SCHEME";
    public static final String COLON = ":";
    public static final String BACKSLASH = "\\";
    public static final String SLASH = "/";
    public static final String PRPL = "prpl";

    /**
     * The match covers the whole string, so one disallowed character anywhere, such as a space,
     * makes it false.
     */
    public static boolean testId(String id) {
        return PERMITTED_CHARS_PATTERN.matcher(id).matches();
    }

    public static void testIdEx(String id) {
        if (!PERMITTED_CHARS_PATTERN.matcher(id).matches()) {
            throw new IllegalArgumentException(
                    "Illegal principal id: \"" + id + "\", can only contain characters form list: " + PERMITTED_CHARS);
        }
    }
    
    /**
     * Sorted properties make serialized objects list their fields in a fixed order.
     */
    static final ObjectMapper OBJECT_MAPPER = ObjectMapperBuilder.builder()
            .enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY).build();
}
