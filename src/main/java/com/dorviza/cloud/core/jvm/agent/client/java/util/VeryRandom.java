/*
 * Supplies random values from a byte source reached through the agent client; the default methods
 * fill a fresh array via veryRandom(byte[]) and read it big-endian into an int or long, and the
 * bounded and list-picking helpers build on nextInt.
 */
package com.dorviza.cloud.core.jvm.agent.client.java.util;

import com.dorviza.cloud.core.jvm.agent.client.java.AgentClient;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public interface VeryRandom {
    static VeryRandom instance() {
        return AgentClient.instance().utilClient().veryRandom();
    }

    void veryRandom(byte[] bytes);

    default int nextInt() {
        byte[] bytes = new byte[4];
        veryRandom(bytes);
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return buffer.getInt();
    }

    default int nextInt(final int bound) {
        if (bound <= 0)
            throw new IllegalArgumentException("bound needs to be strictly postive, got " + bound);
        // The remainder lies strictly between -bound and bound, so abs makes it non-negative and
        // cannot overflow; for example, -7 % 5 = -2 gives 2.
        return Math.abs(nextInt() % bound);
    }

    default long nextLong() {
        byte[] bytes = new byte[8];
        veryRandom(bytes);
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return buffer.getLong();
    }

    String veryRandom58(int length);

    int randomStringBytes();

    default String veryRandom58() {
        return veryRandom58(randomStringBytes());
    }

    SecureRandom newVerySecureRandom();

    static final List<Integer> primeOrthogonalMultipliers = Collections.unmodifiableList(Arrays.asList(5, 7, 8, 9, 11, 13, 17, 19));

    default int primeOrthogonalMultiplier() {
        // The index comes from nextInt(8), so any of the eight listed values can be returned.
        return primeOrthogonalMultipliers.get(nextInt(primeOrthogonalMultipliers.size()));
    }

}
