/*
 * Checks the Base64 class against the JDK's java.util.Base64. Files of 99, 100 and 101 bytes are
 * encoded and must match the standard encoding once CRLF breaks are removed, then decoded back to
 * identical bytes. A file with a character outside the alphabet must make DecodeFile return -1,
 * and empty data must encode to "" and decode to a count of 0.
 */
package CALLANOR;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Base64Test
{
    @TempDir
    Path dir;

    @Test
    void fileRoundTripMatchesStandardBase64AndRejectsBadCharacters() throws Exception
    {
        Base64 encoder = new Base64();
        // The three paths are reused on every loop pass, so each write replaces the previous
        // contents.
        Path raw = dir.resolve("raw"), enc = dir.resolve("enc"), dec = dir.resolve("dec");

        // 99, 100 and 101 bytes leave 0, 2 and 1 padding characters, over several lines
        for(int len = 99; len <= 101; len++)
        {
            byte[] data = new byte[len];
            for(int i = 0; i < len; i++)
            {
                // The byte cast keeps only the low eight bits, so values cover the whole byte
                // range: i=0 gives 200, and i=2 gives 274, which becomes 18.
                data[i] = (byte) (i * 37 + 200);
            }
            Files.write(raw, data);

            assertEquals(0, encoder.EncodeFile(raw.toString(), enc.toString()));
            String text = Files.readString(enc);
            // The encoder may break its output into CRLF-terminated lines, so they are stripped
            // before comparing with the JDK's unbroken text.
            assertEquals(java.util.Base64.getEncoder().encodeToString(data), text.replace("\r\n", ""));

            assertEquals(0, encoder.DecodeFile(enc.toString(), dec.toString()));
            assertArrayEquals(data, Files.readAllBytes(dec));
        }

        // The first line is a valid four-character group; the '*' in the second group is what must
        // cause the -1.
        Files.writeString(enc, "QUJD\r\nQU*D");
        assertEquals(-1, encoder.DecodeFile(enc.toString(), dec.toString()));
    }

    @Test
    void emptyDataEncodesAndDecodesToNothing()
    {
        Base64 encoder = new Base64();
        assertEquals("", encoder.EncodeData(new byte[0], 0));
        assertEquals(0, encoder.DecodeData("", new byte[0]));
    }
}
