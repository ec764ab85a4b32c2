/*
 * Exercises CALLANORClient against CALLANORServer on the loopback address, with one certificate
 * and key file pair issued for the whole class. The first test runs the server on a background
 * thread and checks that the client signs a receipt for each requested weight and that both
 * signatures verify. The second checks that a receipt signature fails once the weight changes and
 * that connecting to a port with no listener fails. The third checks that P2PWNCio rejects
 * incomplete messages and reports a send on a closed socket.
 */
package CALLANOR;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CALLANORClientTest
{
    @TempDir
    static Path dir;
    static String cert, key;

    @BeforeAll
    static void issueFiles() throws Exception
    {
        cert = dir.resolve("cert.txt").toString();
        key = dir.resolve("key.txt").toString();
        // Generating RSA key pairs is slow, so the files are issued once and each test loads them
        // through its own CALLANORClient.
        CALLANORServer.issue(cert, key);
    }

    @Test
    void clientSignsAReceiptForEachRequestUntilTear() throws Exception
    {
        // Port 0 lets the system pick a free port, and a backlog of 1 suffices because only one
        // client connects.
        try(ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // serve blocks in accept and then drives the whole exchange, so it runs on its own
            // thread; the FutureTask hands its result list, or any exception it threw, to get
            // below.
            FutureTask<List<String>> served = new FutureTask<>(() -> CALLANORServer.serve(server, new int[]{150, 300}));
            new Thread(served).start();

            CALLANORClient client = new CALLANORClient(cert, key);
            assertTrue(client.connectToCALLANORServer("localhost", server.getLocalPort()));
            // Returns after the server's TEAR, by which point every receipt has been read and
            // recorded.
            client.CALLANORClientFunc();

            // The server prints the timestamp it found in each receipt, so this checks that the
            // client signed with the session timestamp it kept.
            String rest = " timestamp=" + client.sessionTimestamp + " receipt-signature=ok team-signature=ok";
            // The timeout keeps the test from hanging if the server is still waiting for a
            // message.
            assertEquals(List.of("receipt weight=150" + rest, "receipt weight=300" + rest), served.get(30, TimeUnit.SECONDS));
        }
    }

    @Test
    void changedReceiptAndAbsentServerAreRefused() throws Exception
    {
        CALLANORClient client = new CALLANORClient(cert, key);
        CALLANORCrypt crypt = new CALLANORCrypt();
        CALLANORCert c = client.clientCert;
        CALLANORKey prov = c.getTeamPublicKey();
        CALLANORReceipt rcpt = crypt.constructReceipt(c, prov, 1797550213, 150, client.clientPrivKey, false);

        assertTrue(crypt.verifySignature(rcpt.getReceiptSignature(), c.getUserPublicKey(),
            crypt.serializeReceiptInfo(c, prov, 1797550213, 150), true));
        // Changing only the weight, from 150 to 151, changes the serialized bytes, so the same
        // signature must no longer verify.
        assertFalse(crypt.verifySignature(rcpt.getReceiptSignature(), c.getUserPublicKey(),
            crypt.serializeReceiptInfo(c, prov, 1797550213, 151), true));

        int port;
        // The port is freed when this block closes, so the connection attempt below finds no
        // listener.
        try(ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = free.getLocalPort();
        }
        assertFalse(client.connectToCALLANORServer("localhost", port));
    }

    @Test
    void shortHeaderLinesAndFailedSendsAreReported() throws Exception
    {
        P2PWNCio io = new P2PWNCio();
        // The first text has no Content-length line, and the second has "abc" where that header
        // should be; readMessage must return null for both.
        for(String text : new String[]{"TEAR\r\n", "CACK CALLANOR/1.0\r\nabc\r\n"})
        {
            try(ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
                Socket peer = server.accept())
            {
                peer.getOutputStream().write(text.getBytes());
                assertNull(io.readMessage(socket));
            }
        }

        // A socket closed before it connects: sendTextMsg must report false instead of throwing.
        Socket closed = new Socket();
        closed.close();
        assertFalse(io.sendTextMsg(closed, "CONN CALLANOR/1.0\r\n"));
    }
}
