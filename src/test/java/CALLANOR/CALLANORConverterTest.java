/*
 * Checks CALLANORConverter's text form of the protocol messages. A receipt converted to text and
 * parsed back must keep both timestamps and weights, the signature algorithm and bit count, and
 * every key and signature byte. parseCACKMsg and parseRREQMsg must read their own message type and
 * reject the other. The keys come from key(), which fills bytes by a formula instead of using real
 * RSA values, since only the conversion is under test.
 */
package CALLANOR;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class CALLANORConverterTest
{
    CALLANORConverter converter = new CALLANORConverter();

    /**
     * Byte i is i*seed+7 kept to eight bits, so seed 3 gives 7, 10, 13 and so on; distinct seeds
     * give each field different contents, and a swapped field would fail the array comparisons.
     */
    static CALLANORKey key(int len, int seed)
    {
        // Every key claims 1024 bits whatever its length, so lengths can be varied freely.
        CALLANORKey k = new CALLANORKey(CALLANORProto.CALLANOR_ALGO_RSA, 1024, len);
        for(int i = 0; i < len; i++)
        {
            k.data[i] = (byte) (i * seed + 7);
        }
        return k;
    }

    @Test
    void receiptTextRoundTripKeepsEveryField()
    {
        // lengths over a line and with 0, 1 and 2 padding characters
        CALLANORCert cert = new CALLANORCert(key(128, 3), key(129, 5),
            new CALLANORSignature(CALLANORProto.CALLANOR_ALGO_RSA, 1024, key(130, 11).data));
        CALLANORSignature rsig = new CALLANORSignature(CALLANORProto.CALLANOR_ALGO_RSA, 1024, key(128, 13).data);
        // The 64-byte provider key is shorter than the certificate fields, so a length mix-up
        // between fields would show up.
        CALLANORReceipt rcpt = new CALLANORReceipt(cert, key(64, 17), 1765000000, 150, rsig);

        CALLANORReceipt back = converter.textMsgToReceipt(converter.receiptToTextMsg(rcpt));

        assertEquals(1765000000, back.getTimestamp());
        assertEquals(150, back.getWeight());
        assertEquals(CALLANORProto.CALLANOR_ALGO_RSA, back.getReceiptSignature().getAlgorithm());
        assertEquals(1024, back.getReceiptSignature().getBits());
        assertArrayEquals(cert.getTeamPublicKey().getData(), back.getConsumerCert().getTeamPublicKey().getData());
        assertArrayEquals(cert.getUserPublicKey().getData(), back.getConsumerCert().getUserPublicKey().getData());
        assertArrayEquals(cert.getTeamSignature().getData(), back.getConsumerCert().getTeamSignature().getData());
        assertArrayEquals(rcpt.getProviderPublicKey().getData(), back.getProviderPublicKey().getData());
        assertArrayEquals(rsig.getData(), back.getReceiptSignature().getData());
    }

    @Test
    void parseCACKAndRREQ()
    {
        String body = "Timestamp: Wed, 17 Dec 25 10:00:00 +0000\r\n";
        // Content-length is body.length(), which equals the byte count because the body is ASCII;
        // the expected result is the Timestamp header's time in seconds.
        assertEquals(1765965600, converter.parseCACKMsg("CACK CALLANOR/1.0\r\nContent-length: " + body.length() + "\r\n" + body));
        // The same body under an RREQ header gives -1, so the message type is checked, not just
        // the body.
        assertEquals(-1, converter.parseCACKMsg("RREQ CALLANOR/1.0\r\nContent-length: " + body.length() + "\r\n" + body));

        CALLANORKey prov = key(128, 19);
        // The RREQ body holds an algorithm line, a weight line and then the provider key in
        // Base64, with no field name before it.
        body = "Algorithm: RSA1024\r\nWeight: 300\r\n" + new Base64().EncodeData(prov.data, 128);
        P2PWNCRREQMsgInfo info = converter.parseRREQMsg("RREQ CALLANOR/1.0\r\nContent-length: " + body.length() + "\r\n" + body);
        assertEquals(300, info.getWeight());
        // The bit count comes from the "RSA1024" algorithm line.
        assertEquals(1024, info.getProviderKey().getBits());
        assertArrayEquals(prov.data, info.getProviderKey().getData());
        // parseRREQMsg signals the wrong type with null, where parseCACKMsg uses -1.
        assertNull(converter.parseRREQMsg("CACK CALLANOR/1.0\r\nContent-length: " + body.length() + "\r\n" + body));
    }
}
