/*
 * Converts a byte array to a fixed-length string over a 29-character alphabet and back, and holds
 * both forms in one object. Encoding reads the bytes as an unsigned big-endian number through
 * bytesToBigInteger and writes its base-29 digits from right to left. Decoding rebuilds that
 * number from the digits and packs it into a requested byte count through bigIntegerToBytes. The
 * string length depends only on the byte count. Equality and hashing use the bytes alone, so two
 * strings that decode to the same bytes give equal objects.
 */
package com.nornetec.cryptoutil;

import java.math.BigInteger;
import java.util.Arrays;

public final class Base29EncodedData {
    
    /**
     * A character's position in this string is its digit value, so '2' is zero and 'Z' is 28.
     * Lookup is case-sensitive, so decode rejects lower-case input.
     */
    public static final String alphabet = "2345679ACDEFHJKLMNPQRSTUVWXYZ";
    public static final int alphabetSize = 29;
    /*
     * The input bytes are treated as one big number that is written out in "base 29" (leading zeroes are kept).
     * This is not entropy encoding and will not reduce the total amount of space used.
     */
    
    private final byte[] data;
    private final String encoded;

    private static final int byteBits = Byte.SIZE;

    /**
     * About 4.858 bits per character, which sizes the output in both directions.
     */
    private static final double bitsPerAlphabet = Math.log(alphabetSize) / Math.log(2);

    private static final BigInteger bigIntegerAlphabetSize = BigInteger.valueOf(alphabetSize);

    public static Base29EncodedData valueOf(byte[] data) {
        String encoded = encode(data);

        return new Base29EncodedData(data, encoded);
    }

    /**
     * The string is kept exactly as passed, so getEncoded returns the caller's text. getData holds
     * expectedByteCount bytes, or the count derived from the length when expectedByteCount is not
     * positive.
     */
    public static Base29EncodedData valueOfEncoded(String encoded, int expectedByteCount) {
        byte[] data = decode(encoded, expectedByteCount);

        return new Base29EncodedData(data, encoded);
    }

    private static String encode(byte[] data) {
        BigInteger toEncode = bytesToBigInteger(data);
        // The character count is ceil(bytes * 8 / 4.858), so 4 bytes need ceil(6.59) = 7
        // characters. Since 29^7 exceeds 2^32, every 4-byte value fits, and empty input gives an
        // empty string.
        int bitCount = computeEncodedByteCount(data.length);

        char[] result = new char[bitCount];

        // Once the number is used up the remainder is zero, so the unused high positions are
        // written as '2'. A remainder is always 0 to 28, so byteValue is exact.
        for (int i = bitCount - 1; i >= 0; i--) {
            // Get remainder and divide the whole number
            BigInteger[] divAndRemainder = toEncode.divideAndRemainder(bigIntegerAlphabetSize);
            toEncode = divAndRemainder[0];
            result[i] = alphabet.charAt(divAndRemainder[1].byteValue());
        }

        return new String(result);
    }

    private static byte[] decode(String message, int expectedByteCount) {
        int messageByteCount = computeDecodedByteCount(message.length());

        // A non-positive expectedByteCount means "as many bytes as the length allows". For
        // example, 7 characters give ceil(7 * 4.858 / 8) = 5 bytes, so a string made from 4 bytes
        // decodes to 5 bytes with a leading zero unless 4 is passed.
        if (expectedByteCount > 0) {
            if (messageByteCount < expectedByteCount) {
                throw new IllegalArgumentException("Message of given length can't produce expected number of bytes");
            }
        } else {
            expectedByteCount = messageByteCount;
        }

        BigInteger number = BigInteger.ZERO;
        BigInteger base = BigInteger.ONE;

        // Scans right to left with a running weight of 29^k, so the rightmost character is the
        // least significant digit.
        for (int i = message.length() - 1; i >= 0; i--) {
            char c = message.charAt(i);
            int alphabetIdx = alphabet.indexOf(c);

            if (alphabetIdx == -1) {
                throw new IllegalArgumentException("Not in alphabet");
            } else {
                number = number.add(base.multiply(BigInteger.valueOf(alphabetIdx)));
                base = base.multiply(bigIntegerAlphabetSize);
            }
        }

        return bigIntegerToBytes(number, expectedByteCount);
    }

    private static int computeEncodedByteCount(int byteCount) {
        return (int) Math.ceil(byteCount * byteBits / bitsPerAlphabet);
    }

    private static int computeDecodedByteCount(int encodedByteCount) {
        return (int) Math.ceil(encodedByteCount * bitsPerAlphabet / byteBits);
    }

    private Base29EncodedData(byte[] data, String encoded) {
        this.data = data;
        this.encoded = encoded;
    }

    public int getByteCount() {
        return data.length;
    }

    public int getEncodedByteCount() {
        return encoded.length();
    }

    /**
     * Returns a copy, so callers cannot change the stored bytes through it.
     */
    public byte[] getData() {
        return data.clone();
    }

    public String getEncoded() {
        return encoded;
    }

    private static BigInteger bytesToBigInteger(byte[] bytes) {
        // One additional leading zero byte keeps the number non-negative
        byte[] copy = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, copy, 1, bytes.length);
        return new BigInteger(copy);
    }

    private static byte[] bigIntegerToBytes(BigInteger input, int size) {
        // toByteArray gives the minimal two's-complement form, so a value whose top bit is set
        // carries one extra zero byte. Anything still longer than size throws: for example
        // "ZZZZZZZ" decoded into 4 bytes throws, because 29^7 - 1 exceeds 2^32 - 1.
        byte[] fromBigInteger = input.toByteArray();
        byte[] result = new byte[size];
        // In case of leading 0 (added just to keep it signed), the lengths are not equal
        if (fromBigInteger.length - 1 == size && fromBigInteger[0] == 0) {
            System.arraycopy(fromBigInteger, 1, result, 0, size);
        } else if (fromBigInteger.length > size) {
            throw new IllegalArgumentException("Parameter input wont fit in size bytes");
        } else {
            // Left pad
            System.arraycopy(fromBigInteger, 0, result, result.length - fromBigInteger.length, fromBigInteger.length);
        }
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(data);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        Base29EncodedData other = (Base29EncodedData) obj;
        // The encoded string is not compared, which matches hashCode, since it also uses only the
        // bytes.
        if (!Arrays.equals(data, other.data)) return false;
        return true;
    }

    @Override
    public String toString() {
        return "Base29EncodedData [data=" + Arrays.toString(data) + ", encoded=" + encoded + "]";
    }
    
}
