package com.nornetec.cryptoutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The licence-key codec: fixed-width base-29 text that decodes back to the same bytes. */
public class Base29EncodedDataTest {

    @Test
    public void sixteenBytesRoundTripThroughTwentySevenCharacters() {
        byte[] data = {0, 1, 2, 3, -4, -5, 6, 7, 8, 9, 10, -11, 12, 13, 14, 127};
        Base29EncodedData encoded = Base29EncodedData.valueOf(data);
        assertEquals(27, encoded.getEncodedByteCount());
        assertEquals('2', encoded.getEncoded().charAt(0)); // leading zero byte kept as the zero digit
        assertArrayEquals(data, Base29EncodedData.valueOfEncoded(encoded.getEncoded(), 16).getData());
    }

    @Test(expected = IllegalArgumentException.class)
    public void lowerCaseIsNotInTheAlphabet() {
        Base29EncodedData.valueOfEncoded("abc", 0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void tooShortForTheExpectedBytes() {
        Base29EncodedData.valueOfEncoded("2345", 16);
    }
}
