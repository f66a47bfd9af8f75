/*
 * Provides static helpers for SHA and MD5 digests, HMAC signing and checking, AES-128 key handling
 * and encryption, and conversions between UUIDs, longs, hex and Base64. Stream encryption writes a
 * 16-byte header, which is the IV encrypted as one ECB block under the same key. After the header
 * comes the CBC ciphertext of 16 random bytes followed by the payload, optionally gzipped. The
 * decrypting stream reads the header back, recovers the IV and drops the 16 leading plaintext
 * bytes. The byte-array methods aes128EncManyBlocks and aes128DecManyBlocks wrap those two
 * streams, so both sides need the same key and the same compress flag. Each digest, MAC and cipher
 * call builds its own engine, and checked JCA exceptions come back as unchecked ones.
 */
package com.dorviza.cloud.core.utiljava.service.encryption;

import com.dorviza.cloud.core.jvm.agent.client.java.util.VeryRandom;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encryption util used to create hmac signatures and encrypt/decrypt data.
 */
public final class EncryptionUtil {

    private static final Logger log = LoggerFactory.getLogger(EncryptionUtil.class);

    /**
     * Algorithm names passed to Mac.getInstance and MessageDigest.getInstance; the HMAC names also
     * label the SecretKeySpec so Mac.init accepts the key.
     */
    public static final String HMAC256 = "HmacSHA256";
    public static final String HMAC512 = "HmacSHA512";
    public static final String SHA256 = "SHA-256";
    public static final String SHA512 = "SHA-512";
    public static final String MD5 = "MD5";

    private static final String AES = "AES";
    /**
     * One raw block with no padding, so input must be exactly 16 bytes; it backs the one-block
     * methods and therefore the IV header of the stream format.
     */
    private static final String AES128OneBloc = "AES/ECB/NoPadding";
    /**
     * CBC with PKCS5 padding always pads up to the next multiple of 16. For example, 16 prefix
     * bytes plus a 5-byte payload give 21 bytes, which become 32 bytes of ciphertext.
     */
    private static final String AES128Stream = "AES/CBC/PKCS5Padding";

    /**
     * 16 bytes is at once the AES-128 key size, the AES block and IV size, and the size of a UUID
     * in binary form.
     */
    public static final int BYTES_128BIT = 16;
    /**
     * Shared 8 KiB size for every buffered and gzip stream built here.
     */
    public static final int BUFFER_SIZE = 8*1024;

    /**
     * Key bytes are used as given, with no length check, because HMAC accepts keys of any length.
     */
    public static Key hmac256Key(byte[] key) {
        return new SecretKeySpec(key, HMAC256);
    }

    /**
     * Wraps the raw key bytes and delegates to the Key overload.
     */
    public static byte[] hmac256(byte[] key, byte[] input, byte[]... inputs) {
        return hmac256(hmac256Key(key), input, inputs);
    }

    /**
     * Feeding input and then each extra array in order gives the MAC of their concatenation, so
     * hmac256(k, "ab", "c") equals hmac256(k, "abc"). The result is always 32 bytes. Both checked
     * exceptions are logged and rethrown as RuntimeException. The finally block logs the elapsed
     * time on success and on failure alike.
     */
    public static byte[] hmac256(Key key, byte[] input, byte[]... inputs) {
        long start = System.currentTimeMillis();
        try {
            Mac mac = Mac.getInstance(HMAC256);
            mac.init(key);
            mac.update(input);
            for (byte[] input2 : inputs) {
                mac.update(input2);
            }
            return mac.doFinal();
        }
        catch (NoSuchAlgorithmException ex) {
            log.error("failed to find " + HMAC256 + " ???", ex);
            throw new RuntimeException(ex);
        }
        catch (InvalidKeyException ex) {
            log.error("failed to find " + HMAC256 + " ???", ex);
            throw new RuntimeException(ex);
        }
        finally {
            log.trace("Took[ms]: " + (System.currentTimeMillis() - start));
        }
    }

    /**
     * Recomputes the MAC over the same inputs in the same order. MessageDigest.isEqual returns
     * false when lengths differ and does not stop at the first differing byte.
     */
    public static boolean hmac256verify(byte[] hmac256, Key key, byte[] input, byte[]... inputs) {
        return MessageDigest.isEqual(hmac256, hmac256(key, input, inputs));
    }

    /**
     * Same as hmac256Key but labelled for HmacSHA512.
     */
    public static Key hmac512Key(byte[] key) {
        return new SecretKeySpec(key, HMAC512);
    }

    public static byte[] hmac512(byte[] key, byte[] input, byte[]... inputs) {
        return hmac512(hmac512Key(key), input, inputs);
    }

    /**
     * Same flow as the HmacSHA256 version, returning 64 bytes.
     */
    public static byte[] hmac512(Key key, byte[] input, byte[]... inputs) {
        long start = System.currentTimeMillis();
        try {
            Mac mac = Mac.getInstance(HMAC512);
            mac.init(key);
            mac.update(input);
            for (byte[] input2 : inputs) {
                mac.update(input2);
            }
            return mac.doFinal();
        }
        catch (NoSuchAlgorithmException ex) {
            log.error("failed to find " + HMAC512 + " ???", ex);
            throw new RuntimeException(ex);
        }
        catch (InvalidKeyException ex) {
            log.error("failed to find " + HMAC512 + " ???", ex);
            throw new RuntimeException(ex);
        }
        finally {
            log.trace("Took[ms]: " + (System.currentTimeMillis() - start));
        }
    }

    /**
     * Compares a given HmacSHA512 value against one recomputed with the same key and inputs.
     */
    public static boolean hmac512verify(byte[] hmac512, Key key, byte[] input, byte[]... inputs) {
        return MessageDigest.isEqual(hmac512, hmac512(key, input, inputs));
    }

    /**
     * Digest of input followed by each extra array, 32 bytes long; a fresh MessageDigest per call
     * means no state is shared between callers.
     */
    public static byte[] sha256(byte[] input, byte[]... inputs) {
        long start = System.currentTimeMillis();
        try {
            MessageDigest sha256 = MessageDigest.getInstance(SHA256);
            sha256.update(input);
            for (byte[] input2 : inputs) {
                sha256.update(input2);
            }
            return sha256.digest();
        }
        catch (NoSuchAlgorithmException ex) {
            log.error("failed to find " + SHA256 + " ???", ex);
            throw new RuntimeException(ex);
        }
        finally {
            log.trace("Took[ms]: " + (System.currentTimeMillis() - start));
        }
    }

    /**
     * Same flow as sha256, returning 64 bytes.
     */
    public static byte[] sha512(byte[] input, byte[]... inputs) {
        long start = System.currentTimeMillis();
        try {
            MessageDigest sha512 = MessageDigest.getInstance(SHA512);
            sha512.update(input);
            for (byte[] input2 : inputs) {
                sha512.update(input2);
            }
            return sha512.digest();
        }
        catch (NoSuchAlgorithmException ex) {
            log.error("failed to find " + SHA512 + " ???", ex);
            throw new RuntimeException(ex);
        }
        finally {
            log.trace("Took[ms]: " + (System.currentTimeMillis() - start));
        }
    }

    /**
     * @return UUID as a (byte[] of 16 bytes)
     */
    public static byte[] uuid2Bytes(String uuid) {
        if (uuid == null) {
            throw new IllegalArgumentException("uuid cannot be null");
        }
        // UUID.fromString throws IllegalArgumentException for a malformed string.
        return uuid2Bytes(UUID.fromString(uuid));
    }

    /**
     * @return UUID as a (byte[] of 16 bytes)
     */
    public static byte[] uuid2Bytes(UUID uuid) {
        if (uuid == null) {
            throw new IllegalArgumentException("uuid cannot be null");
        }
        try {
            // Writes the most significant long and then the least significant one, both
            // big-endian, so byte order follows the text order. For example,
            // 00000000-0000-0001-0000-000000000002 gives bytes 0..7 = 00..01 and bytes 8..15 =
            // 00..02.
            ByteArrayOutputStream buffStream = new ByteArrayOutputStream(BYTES_128BIT);
            DataOutputStream dataStream = new DataOutputStream(buffStream);
            dataStream.writeLong(uuid.getMostSignificantBits());
            dataStream.writeLong(uuid.getLeastSignificantBits());
            dataStream.close();
            return buffStream.toByteArray();
        }
        catch (Exception ex) {
            // Only reached on an unexpected failure of the in-memory streams; runtime exceptions
            // pass through unchanged and anything else is wrapped.
            log.error("should not occur", ex);
            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            }
            throw new RuntimeException(ex);
        }
    }

    public static String bytes2uuidStr(byte[] bytes) {
        // Inverse of uuid2Bytes(String): 16 bytes back to the canonical lowercase UUID text.
        return bytes2uuid(bytes).toString();
    }

    public static UUID bytes2uuid(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("uuid cannot be null");
        }
        // Exactly 16 bytes guarantees both readLong calls below succeed, reading the same
        // big-endian layout that uuid2Bytes writes.
        if (bytes.length != BYTES_128BIT) {
            throw new IllegalArgumentException("uuid must be exactly 16 bytes");
        }
        try {
            ByteArrayInputStream buffStream = new ByteArrayInputStream(bytes);
            DataInputStream dataStream = new DataInputStream(buffStream);
            long msb = dataStream.readLong();
            long lsb = dataStream.readLong();
            return new UUID(msb, lsb);
        }
        catch (Exception ex) {
            log.error("should not occur", ex);
            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            }
            throw new RuntimeException(ex);
        }
    }

    /**
     * Creates a random key from a new SecureRandom instance on each call.
     */
    public static Key aes128Key() {
        byte[] key = new byte[BYTES_128BIT];
        new SecureRandom().nextBytes(key);
        return aes128Key(key);
    }

    /**
     * Rejects any length other than 16 instead of truncating or padding, so a byte[] key reaching
     * the one-block methods must already be exactly 16 bytes.
     */
    public static Key aes128Key(byte[] key) {
        if (key == null) {
            throw new IllegalArgumentException("key cannot be null");
        }
        if (key.length != BYTES_128BIT) {
            throw new IllegalArgumentException("key must be exactly 16 bytes");
        }
        return new SecretKeySpec(key, AES);
    }

    /**
     * Turns input of any length, including an empty array, into a 16-byte key that is the same
     * every time for the same input.
     */
    public static Key aes128KeyFrom(byte[] key) {
        if (key == null) {
            throw new IllegalArgumentException("key cannot be null");
        }
        byte[] hash = EncryptionUtil.sha256(key);
        // the output of SHA-256 is 32 bytes long so we can xor
        // 1st 16bytes(128bits) with 2nd 16 ones(128bits)
        byte[] key128bit_1 = Arrays.copyOf(hash, BYTES_128BIT);
        // With the two halves h[0..15] and h[16..31], key byte i becomes h[i] ^ h[i+16].
        byte[] key128bit_2 = Arrays.copyOfRange(hash, BYTES_128BIT, 2 * BYTES_128BIT);
        // xor8 accepts these arrays because 16 is a multiple of 8.
        byte[] key128bit = xor8(key128bit_1, key128bit_2);
        return new SecretKeySpec(key128bit, AES);
    }

    public static Key aes128KeyFrom(String key) {
        if (key == null) {
            throw new IllegalArgumentException("key cannot be null");
        }
        // Encoding in UTF-8 gives the same key for the same string whatever the platform's default
        // charset is.
        return aes128KeyFrom(key.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Byte keys go through aes128Key, so anything other than 16 bytes fails before encryption
     * starts.
     */
    public static byte[] aes128EncOneBlock(byte[] key, byte[] input) {
        return aes128EncOneBlock(aes128Key(key), input);
    }

    /**
     * Encrypt exactly 1 AES128-bit block.
     *
     * @param key
     * @param input
     * @return
     */
    public static byte[] aes128EncOneBlock(Key key, byte[] input) {
        if (input == null) {
            throw new IllegalArgumentException("data cannot be null");
        }
        if (input.length != BYTES_128BIT) {
            throw new IllegalArgumentException("data must be exactly 16 bytes");
        }
        try {
            Cipher aesCipher = Cipher.getInstance(AES128OneBloc);
            aesCipher.init(Cipher.ENCRYPT_MODE, key);
            // One block in yields exactly one 16-byte block out.
            return aesCipher.doFinal(input);
        }
        catch (Exception ex) {
            log.error("should not occur", ex);
            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            }
            throw new RuntimeException(ex);
        }
    }

    /**
     * Byte keys go through aes128Key, so anything other than 16 bytes fails before decryption
     * starts.
     */
    public static byte[] aes128DecOneBlock(byte[] key, byte[] input) {
        return aes128DecOneBlock(aes128Key(key), input);
    }

    /**
     * Decrypt exactly 1 AES128-bit block.
     *
     * @param key
     * @param input
     * @return
     */
    public static byte[] aes128DecOneBlock(Key key, byte[] input) {
        if (input == null) {
            throw new IllegalArgumentException("data cannot be null");
        }
        if (input.length != BYTES_128BIT) {
            throw new IllegalArgumentException("data must be exactly 16 bytes");
        }
        try {
            Cipher aesCipher = Cipher.getInstance(AES128OneBloc);
            aesCipher.init(Cipher.DECRYPT_MODE, key);
            // Reverses aes128EncOneBlock with the same key; a wrong key yields 16 bytes of other
            // data and raises no error.
            return aesCipher.doFinal(input);
        }
        catch (Exception ex) {
            log.error("should not occur", ex);
            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            }
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns an OutputStream that will encrypt the stream with the key and write it to output. <br/>
     * Do not forget to call close() on the OutputStream otherwise the stream will be incomplete. <br/>
     * I know ... very very stupid ...
     *
     * @param key
     * @param output
     * @param compress
     * @return
     * @throws java.io.IOException
     */
    public static OutputStream aes128EncryptingOutputStream(Key key, java.io.OutputStream output, boolean compress)
            throws IOException {
        try {
            byte[] initVector = new byte[EncryptionUtil.BYTES_128BIT];
            byte[] decoy = new byte[EncryptionUtil.BYTES_128BIT];

            // The random source comes from getLocalSecureRandom, which is fresh for each stream
            // only if that factory makes it so.
            SecureRandom random = getLocalSecureRandom();

            // The IV is drawn before setSeed is called, so the seeding can only affect the prefix
            // bytes drawn after it.
            random.nextBytes(initVector);
            random.setSeed(System.currentTimeMillis());
            random.nextBytes(decoy);

            // The header and, later, all ciphertext go through this buffer into the caller's
            // output.
            BufferedOutputStream writer = new BufferedOutputStream(output, BUFFER_SIZE);

            // write initVector with ECB
            writer.write(EncryptionUtil.aes128EncOneBlock(key, initVector));

            // decoy with "random" content and initVector
            Cipher cipher = Cipher.getInstance(AES128Stream);
            // CBC starts from the plaintext IV; the reader recovers that same IV by decrypting the
            // header.
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key, new IvParameterSpec(initVector));
            java.io.OutputStream cipherOut = new CipherOutputStream(writer, cipher);
            // The prefix is encrypted as the first CBC block ahead of any payload. The decrypting
            // stream reads and discards exactly these 16 bytes.
            cipherOut.write(decoy);
            // Gzip wraps the cipher only after the prefix is written, so the prefix is never
            // compressed; the reader must drop the prefix before unwrapping gzip.
            if (compress) {
                cipherOut = new GZIPOutputStream(cipherOut, BUFFER_SIZE);
            }

            // Closing this outer stream passes down the chain: gzip writes its trailer, the cipher
            // emits the final padded block, and the buffer and the caller's output are flushed and
            // closed.
            return new BufferedOutputStream(cipherOut, BUFFER_SIZE);
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException ex) {
            // Only algorithm and key setup failures are wrapped here; IOException from writing the
            // header reaches the caller unchanged.
            String msg = "this should not occur";
            log.error(msg, ex);
            throw new IllegalStateException(msg, ex);
        }
    }

    /**
     * Returns an InputStream that will read the encrypted input and decrypt it with the key. <br/>
     * The input is expected in the format written by aes128EncryptingOutputStream.
     *
     * @param key
     * @param input
     * @param decompress
     * @return
     * @throws java.io.IOException
     */
    public static InputStream aes128DecryptingInputStream(Key key, InputStream input, boolean decompress)
            throws IOException {
        try {
            byte[] initVector = new byte[EncryptionUtil.BYTES_128BIT];

            BufferedInputStream reader = new BufferedInputStream(input, BUFFER_SIZE);
            // IOUtils.read reads until the array is full or the input ends; one read may give less
            if (IOUtils.read(reader, initVector) != initVector.length) {
                // Input shorter than 16 bytes, an empty stream included, cannot contain the header
                // and is rejected.
                throw new IllegalArgumentException("cannot find initicialization vector");
            }

            // Recovers the IV that the encrypting stream wrote through aes128EncOneBlock.
            initVector = EncryptionUtil.aes128DecOneBlock(key, initVector);

            Cipher cipher = Cipher.getInstance(AES128Stream);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, new IvParameterSpec(initVector));
            InputStream cipherIn = new CipherInputStream(reader, cipher);

            byte[] decoy = new byte[EncryptionUtil.BYTES_128BIT];
            // The 16 leading plaintext bytes are consumed here, before any gzip wrapping, so the
            // payload reader starts right after them; a read returning any other count raises
            // IllegalArgumentException.
            if (cipherIn.read(decoy) != decoy.length) {
                throw new IllegalArgumentException("cannot find prepadding");
            }

            // Must match the compress flag used when writing. When it is false for gzipped data,
            // the gzip bytes come back undecoded.
            if (decompress) {
                cipherIn = new GZIPInputStream(cipherIn, BUFFER_SIZE);
            }

            // The caller owns this stream, and closing it also closes the given input.
            return new BufferedInputStream(cipherIn, BUFFER_SIZE);
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException ex) {
            String msg = "this should not occur";
            log.error(msg, ex);
            throw new IllegalStateException(msg, ex);
        }
    }

    /**
     * XORs the arrays eight bytes at a time as big-endian longs, which gives the same result as a
     * byte-wise XOR. Empty arrays pass both checks and produce an empty array.
     */
    public static byte[] xor8(byte[] bytes1, byte[] bytes2) {
        if (bytes1.length != bytes2.length) {
            throw new IllegalArgumentException("input arrays need to be of same length");
        }
        if (bytes1.length % Long.BYTES != 0) {
            throw new IllegalArgumentException("input array length need to be a multiple of " + Long.BYTES);
        }

        LongBuffer longBuff1 = ByteBuffer.wrap(bytes1).asLongBuffer();
        LongBuffer longBuff2 = ByteBuffer.wrap(bytes2).asLongBuffer();
        ByteBuffer returnBuff = ByteBuffer.allocate(bytes1.length);
        LongBuffer longBuff = returnBuff.asLongBuffer();

        try {
            // Runs length/8 times, for example twice for 16-byte arrays; the length checks above
            // make the buffers hold exactly that many longs.
            for (int i = 0; i < bytes1.length; i += Long.BYTES) {
                long l = longBuff1.get() ^ longBuff2.get();
                longBuff.put(l);
            }
            // The long view writes into returnBuff's backing array, so that array holds the
            // result.
            return returnBuff.array();
        }
        catch (BufferUnderflowException ex) {
            String msg = "this should not occur";
            log.error(msg, ex);
            throw new IllegalStateException(msg, ex);
        }
    }

    /**
     * Output size without compression is 16 + 16*((16+n)/16 + 1) for an n-byte input. For example,
     * n = 0 gives 48 bytes and n = 20 gives 64 bytes.
     */
    public static byte[] aes128EncManyBlocks(Key key, byte[] input, boolean compress) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            java.io.OutputStream encStream = EncryptionUtil.aes128EncryptingOutputStream(key, out, compress);
            encStream.write(input);
            // Close must come before toByteArray, or the gzip trailer and the final padded block
            // would be missing from the result.
            encStream.close();

            return out.toByteArray();
        }
        catch (IOException ex) {
            String msg = "this should not occur";
            log.error(msg, ex);
            throw new IllegalStateException(msg, ex);
        }
    }

    /**
     * Expects a whole array in the format written by aes128EncManyBlocks, with the same key and a
     * matching decompress flag.
     */
    public static byte[] aes128DecManyBlocks(Key key, byte[] input, boolean decompress) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            ByteArrayInputStream in = new ByteArrayInputStream(input);
            InputStream decStream = aes128DecryptingInputStream(key, in, decompress);

            // Copies until the decrypting stream reports end of input.
            IOUtils.copy(decStream, out);

            decStream.close();
            out.close();

            return out.toByteArray();
        }
        catch (IOException ex) {
            String msg = "this should not occur";
            log.error(msg, ex);
            throw new IllegalStateException(msg, ex);
        }
    }

    /**
     * Same flow as sha256, returning a 16-byte digest.
     */
    public static byte[] md5(byte[] input, byte[]... inputs) {
        long start = System.currentTimeMillis();
        try {
            MessageDigest md5 = MessageDigest.getInstance(MD5);
            md5.update(input);
            for (byte[] input2 : inputs) {
                md5.update(input2);
            }
            return md5.digest();
        }
        catch (NoSuchAlgorithmException ex) {
            log.error("failed to find " + MD5 + " ???", ex);
            throw new RuntimeException(ex);
        }
        finally {
            log.trace("Took[ms]: " + (System.currentTimeMillis() - start));
        }
    }

    public static byte[] base64ToBin(String data) {
        return Base64.decodeBase64(data);
    }

    public static String binToBase64(byte[] data) {
        return Base64.encodeBase64String(data);
    }

    /**
     * Two lowercase hex characters per byte, so n bytes give a string of 2n characters.
     */
    public static String bin2Hex(byte[] bytes) {
        return Hex.encodeHexString(bytes);
    }

    public static byte[] hex2Bin(String hex) {
        try {
            // Odd-length strings or characters that are not hex raise DecoderException, which is
            // rethrown as IllegalArgumentException.
            return Hex.decodeHex(hex);
        }
        catch (DecoderException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public static byte[] long2bytes(long val) {
        // Long.SIZE / Byte.SIZE is 8; putLong writes big-endian, so 1 becomes 00 00 00 00 00 00 00
        // 01.
        ByteBuffer b = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
        b.putLong(val);
        return b.array();
    }

    public static String long2hex(long val) {
        // Always gives 16 hex characters, for example 255 becomes 00000000000000ff and -1 becomes
        // ffffffffffffffff.
        return bin2Hex(long2bytes(val));
    }

    public static long hex2long(String val) {
        // Round-trips long2hex output. Fewer than 16 hex characters are rejected, and beyond 16
        // only the first 16 are used.
        return bytes2long(hex2Bin(val));
    }

    public static long bytes2long(byte[] bytes) {
        // Only the first 8 bytes are read as a big-endian long; any further bytes are ignored.
        if (bytes.length < Long.BYTES) {
            throw new IllegalArgumentException("Needs to be at least " + Long.BYTES + " bytes.");
        }
        ByteBuffer b = ByteBuffer.wrap(bytes);
        return b.getLong();
    }

    public static SecureRandom getLocalSecureRandom() {
        // Used by aes128EncryptingOutputStream for the IV and the prefix bytes.
        return VeryRandom.instance().newVerySecureRandom();
    }

    /**
     * Private constructor so the class is used only through its static methods.
     */
    private EncryptionUtil() {}
}
