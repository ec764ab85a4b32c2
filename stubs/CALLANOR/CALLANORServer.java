/*
 *  CALLANORServer.java: a STAND-IN, not the real thing. It stands in for the
 *  CALLANOR server (outside code that can't be had here) and for the team
 *  that issues certificates, so that the client can be tried and tested.
 *  It is compiled with the tests and never goes into the main jar.
 *
 *  issue CERT KEY:        makes a team and a user RSA 1024 key pair, writes
 *                         the user's certificate and private key files
 *  serve PORT WEIGHT...:  serves one client on the loopback address: CACK,
 *                         one RREQ per weight, checks each RCPT, then TEAR
 */

package CALLANOR;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;

public class CALLANORServer extends CALLANORProto
{
    static CALLANORCrypt crypt = new CALLANORCrypt();
    static CALLANORConverter converter = new CALLANORConverter();

    // a value as 128 unsigned big-endian bytes, the size of every RSA 1024 field
    static byte[] bytes128(BigInteger value)
    {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[128];
        int n = Math.min(raw.length, 128);
        System.arraycopy(raw, raw.length - n, out, 128 - n, n);
        return out;
    }

    static KeyPair generateKeyPair() throws Exception
    {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        return gen.generateKeyPair();
    }

    static CALLANORKey publicKey(KeyPair pair)
    {
        CALLANORKey key = new CALLANORKey(CALLANOR_ALGO_RSA, 1024, 128);
        key.setData(bytes128(((RSAPublicKey) pair.getPublic()).getModulus()));
        return key;
    }

    // private key data: the modulus followed by the private exponent
    static CALLANORKey privateKey(KeyPair pair)
    {
        RSAPrivateKey priv = (RSAPrivateKey) pair.getPrivate();
        CALLANORKey key = new CALLANORKey(CALLANOR_ALGO_RSA, 1024, 256);
        System.arraycopy(bytes128(priv.getModulus()), 0, key.data, 0, 128);
        System.arraycopy(bytes128(priv.getPrivateExponent()), 0, key.data, 128, 128);
        return key;
    }

    // "RSA1024", then each field in Base64, separated by a blank line
    static void writeKeyFile(String path, byte[]... fields) throws IOException
    {
        Base64 encoder = new Base64();
        StringBuffer text = new StringBuffer("RSA1024\r\n");
        for(int i = 0; i < fields.length; i++)
        {
            text.append(encoder.EncodeData(fields[i], fields[i].length));
            text.append(i < fields.length - 1 ? "\r\n\r\n" : "\r\n");
        }
        try(FileWriter out = new FileWriter(path))
        {
            out.write(text.toString());
        }
    }

    public static void issue(String certPath, String keyPath) throws Exception
    {
        KeyPair team = generateKeyPair();
        KeyPair user = generateKeyPair();
        CALLANORKey userPub = publicKey(user);
        CALLANORSignature teamSig = crypt.signMessage(privateKey(team), userPub.data, false);

        writeKeyFile(certPath, publicKey(team).data, userPub.data, teamSig.data);
        writeKeyFile(keyPath, privateKey(user).data);
    }

    // reads the first line, the Content-length line and as many characters as it names
    static String readMessage(BufferedReader in) throws IOException
    {
        String first = in.readLine();
        String clenLine = in.readLine();
        if(first == null || clenLine == null)
        {
            return null;
        }
        char[] body = new char[Integer.parseInt(clenLine.substring("Content-length: ".length()))];
        int n = 0, r = 0;
        while(n < body.length && (r = in.read(body, n, body.length - n)) >= 0)
        {
            n += r;
        }
        return first + "\r\n" + clenLine + "\r\n" + new String(body, 0, n);
    }

    static void sendMessage(OutputStream out, String type, String body) throws IOException
    {
        out.write((type + " CALLANOR/1.0\r\nContent-length: " + body.length() + "\r\n" + body).getBytes());
        out.flush();
    }

    // serves one client; returns the line printed for each receipt
    public static List<String> serve(ServerSocket server, int[] weights) throws Exception
    {
        List<String> results = new ArrayList<String>();
        CALLANORKey provider = publicKey(generateKeyPair());
        String providerB64 = new Base64().EncodeData(provider.data, provider.datalen);

        try(Socket socket = server.accept())
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();

            String conn = readMessage(in);
            if(conn == null || !conn.startsWith("CONN CALLANOR/1.0\r\n"))
            {
                System.err.println("serve: No CONN message received");
                return results;
            }
            // the pattern that parseCACKMsg reads
            SimpleDateFormat fmt = new SimpleDateFormat("EEE', 'dd' 'MMM' 'yy' 'HH:mm:ss' 'Z", Locale.US);
            fmt.setTimeZone(new SimpleTimeZone(0, "UTC"));
            sendMessage(out, "CACK", "Timestamp: " + fmt.format(new Date()) + "\r\n");

            for(int weight : weights)
            {
                // the client opens a new reader for each message: give it time to drop the last one
                Thread.sleep(200);
                sendMessage(out, "RREQ", "Algorithm: RSA1024\r\nWeight: " + weight + "\r\n" + providerB64);

                String text = readMessage(in);
                CALLANORReceipt rcpt = (text == null) ? null : converter.textMsgToReceipt(text);
                if(rcpt == null)
                {
                    System.err.println("serve: No valid RCPT message received");
                    return results;
                }
                CALLANORCert cert = rcpt.getConsumerCert();
                boolean receiptOk = crypt.verifySignature(rcpt.getReceiptSignature(), cert.getUserPublicKey(),
                    crypt.serializeReceiptInfo(cert, rcpt.getProviderPublicKey(), rcpt.getTimestamp(), rcpt.getWeight()), true);
                boolean teamOk = crypt.verifySignature(cert.getTeamSignature(), cert.getTeamPublicKey(),
                    cert.getUserPublicKey().getData(), true);
                String line = "receipt weight=" + rcpt.getWeight() + " timestamp=" + rcpt.getTimestamp() +
                    " receipt-signature=" + (receiptOk ? "ok" : "bad") + " team-signature=" + (teamOk ? "ok" : "bad");
                System.out.println(line);
                results.add(line);
            }
            sendMessage(out, "TEAR", "");
        }
        return results;
    }

    public static void main(String[] args) throws Exception
    {
        if(args.length == 3 && args[0].equals("issue"))
        {
            issue(args[1], args[2]);
        }
        else if(args.length >= 2 && args[0].equals("serve"))
        {
            int[] weights = new int[args.length - 2];
            for(int i = 0; i < weights.length; i++)
            {
                weights[i] = Integer.parseInt(args[i + 2]);
            }
            try(ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 1, InetAddress.getLoopbackAddress()))
            {
                serve(server, weights);
            }
        }
        else
        {
            System.err.println("Usage: java CALLANOR.CALLANORServer issue CERT KEY");
            System.err.println("       java CALLANOR.CALLANORServer serve PORT WEIGHT...");
            System.exit(1);
        }
    }
}
