/*
 * Runs the client side of a CALLANOR session over a single TCP socket. The constructor loads the
 * client certificate and private key through P2PWNCio. connectToCALLANORServer must then succeed
 * before CALLANORClientFunc: it opens clientSocket, sends a CONN message built from the
 * certificate, and stores the timestamp from the server's CACK reply. CALLANORClientFunc then
 * answers each RREQ with a receipt built by CALLANORCrypt from the certificate, the request's
 * provider key and weight, the session timestamp and the private key. The loop ends on TEAR, an
 * unknown type, a null message or any error.
 */
package CALLANOR;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

/*
 *  Class CALLANORClient 
 * 
 *  Implements the CALLANOR client protocol for 
 *  the CALLANOR project 
 * 
 *  Fields:
 *      providerKey:  the current provider's 
 *                    public key (received in RREQ
 *                    message from server)
 *      clientCert:   the client's certificate 
 *                    (including team signature)
 *      clientPrivKey:  the client's private key
 *      sessionTimestamp: the timestamp given 
 *                    during the CONN/CACK sequence
 *      currentWeight:  the weight received    
 *                    during the latest RREQ 
 *                    message
 *      clientSocket: session socket connection  
 * 
 *   Basic Functions (used during a session):
 *  
 *      boolean connectToCALLANORServer():  connect to   
 *                      the CALLANOR server. 
 *  
 *      void CALLANORClientFunc():  main functionality 
 *                       of the client protocol.
 * 
 */

public class CALLANORClient extends CALLANORProto
{
    /**
     * This field and currentWeight are overwritten by every RREQ, so each receipt uses the key and
     * weight of the request it answers.
     */
    protected CALLANORKey providerKey;
    protected CALLANORCert clientCert;
    protected CALLANORKey clientPrivKey;
    /**
     * Zero until connectToCALLANORServer parses the CACK; the same value goes into every receipt
     * of the session.
     */
    protected int sessionTimestamp;
    protected int currentWeight;

    /**
     * ioHandler does file and socket I/O, converter maps between text messages and objects, and
     * cryptHandler builds receipts.
     */
    protected P2PWNCio ioHandler = new P2PWNCio();
    protected CALLANORCrypt cryptHandler = new CALLANORCrypt();
    protected CALLANORConverter converter = new CALLANORConverter();

    /**
     * Set by connectToCALLANORServer and read by CALLANORClientFunc, so connecting must come
     * first.
     */
    protected Socket clientSocket;
    protected InetAddress serverAddr;   

    /**
     * Certificate and key are read once here and reused for the CONN message and every receipt.
     */
    CALLANORClient(String certPath, String privKeyPath)
    {
        providerKey = null;
        clientCert = ioHandler.readCert(certPath);
        clientPrivKey = ioHandler.readKey(privKeyPath);
        sessionTimestamp = 0;
        currentWeight = 0;     
    }

    public boolean connectToCALLANORServer(String hostname, int port)
    {
        String connTextMsg = null;
        CALLANORMessage connAck = null;

        try
        {
            serverAddr = InetAddress.getByName(hostname);
        }

        catch (UnknownHostException e)
        {
            System.err.println("connectToCALLANORServer: Unknown host");
            return false;
        }

        try{
            clientSocket = new Socket(serverAddr, port);
        }
        catch(IOException e)
        {
            System.err.println("connectToCALLANORServer: Could not connect to server " + serverAddr.getHostName() +
                                " at port " + port);
            return false;
        }
       
        // The CONN message carries the client certificate; the reply must have type
        // CALLANOR_MSG_CACK, a constant inherited from CALLANORProto, or the connection counts as
        // refused.
        connTextMsg = converter.constructConnMsg(clientCert);

        if(! ioHandler.sendTextMsg(clientSocket, connTextMsg))
        {
            System.err.println("connectToCALLANORServer: Error sending CONN message to server");
            return false;
        }

        //debug

        System.err.println("Sent Message:\n" + connTextMsg + "\n");

        // receive ACK

        connAck =  ioHandler.readMessage(clientSocket);

        if(connAck == null)
        {
            System.err.println("connectToCALLANORServer: Null CONN response");
            return false;
        }

        if(connAck.getMessageType() != CALLANOR_MSG_CACK)
        {
            System.err.println("connectToCALLANORServer: Connection not ACKed");
            return false;
        }

        //debug

        System.err.println("Received message\n" + connAck.getText() + "\n");

        // parseCACKMsg reports failure as -1, so -1 cannot serve as a real timestamp.
        sessionTimestamp = converter.parseCACKMsg(connAck.getText());

        if(sessionTimestamp == -1)
        {
            System.err.println("connectToCALLANORServer: Error extracting session timestamp from CACK message");
            return false;
        }

        return true;

    }

    /**
     * A null read breaks out as end of input; TEAR returns, and any other type returns after
     * printing its text.
     */
    public void CALLANORClientFunc()
    {
        CALLANORMessage msg = null;
        P2PWNCRREQMsgInfo rreqInfo = null;
        String receiptTextMsg = null;
        CALLANORReceipt rcpt = null;

        while(true)
        {
            msg = ioHandler.readMessage(clientSocket);

            if(msg == null)
            {
                System.err.println("CALLANORClientFunc: Null RREQ message received");
                break;
            }

            System.err.println("Received Message: \n" + msg.getText() + "\n");     //debug

            // parse message 

            switch(msg.getMessageType())
            {
                case CALLANOR_MSG_RREQ:
                    // A weight of -1 is how parseRREQMsg reports a parse error; a valid request
                    // must also carry a provider key.
                    rreqInfo = converter.parseRREQMsg(msg.getText());
    
                    if(rreqInfo.getWeight() == -1)
                    {
                        System.err.println("CALLANORClientFunc: Error parsing RREQ message");
                        return;
                    }

                    if(rreqInfo.getProviderKey() == null)
                    {
                        System.err.println("CALLANORClientFunc: Null provider key");
                        return;
                    }

                    currentWeight = rreqInfo.getWeight();
                    providerKey = rreqInfo.getProviderKey();

                    // The final false is passed unchanged to constructReceipt along with the
                    // certificate, provider key, CACK timestamp, this request's weight and the
                    // private key.
                    rcpt = cryptHandler.constructReceipt(clientCert, providerKey, sessionTimestamp, 
                                                        currentWeight, clientPrivKey, false);

                    if(rcpt == null)
                    {
                        System.err.println("CALLANORClientFunc: Error constructing internal receipt structure");
                        return;
                    }

                    receiptTextMsg = converter.receiptToTextMsg(rcpt);

                    if(receiptTextMsg == null)
                    {
                        System.err.println("CALLANORClientFunc: Error converting receipt to text message");
                        return;
                    }

                    // send the receipt receiptTextMsg to the server

                    if(! ioHandler.sendTextMsg(clientSocket, receiptTextMsg))
                    {
                        System.err.println("CALLANORClientFunc: Error sending message to server");
                        return;
                    }


                    //debug

                    System.err.println("Sent Message\n" + receiptTextMsg + "\n");

                    // Only this case keeps the loop going, waiting for the next request.
                    break;

                case CALLANOR_MSG_TEAR:
                    System.err.println("CALLANORClientFunc: Received TEAR message from server. Exiting...");
                    return;
                
                default:
                    System.err.println("CALLANORClientFunc: Unknown message type" + msg.getText());
                    return;

            } // switch

        } // while
    
    }

    public static void printUsage()
    {
        System.err.print("\n\nUsage: java CALLANORClient [certificate path]");
        System.err.println(" [private key path] [CALLANOR server IP addr.] [server port(default: 9999)]\n\n");

    }

    public static void main(String[] args) throws IOException, SignatureException, 
                            InvalidKeyException, NoSuchAlgorithmException
    {
        // Exactly four arguments are needed: certificate path, private key path, server host and
        // port; Integer.parseInt throws NumberFormatException on a non-numeric port.
        if(args.length != 4)
        {
            System.err.println("Wrong number of arguments");
            printUsage();
            System.exit(1);
        }

        CALLANORClient client = new CALLANORClient(args[0], args[1]);
        // Exits with status 1 if connecting fails; otherwise serves requests until
        // CALLANORClientFunc returns.
        if(! client.connectToCALLANORServer(args[2], Integer.parseInt(args[3])))
        {
            System.exit(1);
        }
        client.CALLANORClientFunc();
    }
       
}
