/*
 * Reads certificates and keys from text files of Base64 blocks, raw key bytes from a binary file,
 * and protocol messages from a socket, and sends text messages back. The file readers share one
 * format: a header line with a three-letter algorithm name followed directly by the bit count,
 * then Base64 blocks separated by blank lines. Two helpers turn big-endian bytes into non-negative
 * BigIntegers for use in RSA key specs. Errors are printed to standard error and returned as null
 * or false, except in readKeyBin, which throws IOException.
 */
package CALLANOR;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.Socket;

class P2PWNCio extends CALLANORProto {

  /*
   * readCert()
   *
   * Reads a certificate from file.
   *
   */

  public CALLANORCert readCert(String path) {
    String line = null;
    StringBuffer text = new StringBuffer();
    CALLANORKey teampub = null;
    CALLANORKey userpub = null;
    CALLANORSignature teamsig = null;
    int rawlen = 0;
    Base64 encoder = new Base64();
    int algorithm = 0;
    int bits = 0;

    BufferedReader reader;

    // The header must look like "RSA1024": the first three letters pick the algorithm, ignoring
    // case, and the rest must parse as an int, so a space before the number causes a parse error.
    try {
      reader = new BufferedReader(new FileReader(path));
    }
    catch(FileNotFoundException e) {
      System.err.println("readCert: File not found");
      return null;
    }
    try {
      if( (line = reader.readLine() ) != null) {
        if(line.substring(0, 3).compareToIgnoreCase("RSA")==0) {
          algorithm = CALLANOR_ALGO_RSA;
        }
        else if(line.substring(0, 3).compareToIgnoreCase("ECC")==0) {
          algorithm = CALLANOR_ALGO_ECC;
        }
        else {
          System.err.println("Invalid algorithm name or name not found");
          reader.close();
          return null;
        }
      }
      try {
        bits = Integer.parseInt(line.substring(3));
      }
      catch (NumberFormatException e) {
        System.err.println("Error parsing bits field");
        return null;
      }
      // The team public key block runs up to the first blank line; its decoded size is computed
      // first to allocate the key data, then decoded into it. If the file ends before a blank
      // line, the key stays null in the returned certificate.
      while( (line = reader.readLine() ) != null) {
        if(line.length()!=0) {
          text.append(line);
        }
        else {
          rawlen = encoder.CalculateRawSize(text.toString());
          teampub = new CALLANORKey(algorithm, bits, rawlen);
          encoder.DecodeData(text.toString(), teampub.data);
          text.delete(0, text.length());
          break;
        }
      }

      // The user public key block is read the same way and ends at the next blank line.
      while( (line = reader.readLine() ) != null) {
        if(line.length()!=0) {
          text.append(line);
        }
        else {
          rawlen = encoder.CalculateRawSize(text.toString());
          userpub = new CALLANORKey(algorithm, bits, rawlen);
          encoder.DecodeData(text.toString(), userpub.data);
          text.delete(0, text.length());
          break;
        }
      }
      // The team signature is the last block and ends at a blank line or the end of the file, so a
      // trailing blank line is optional.
      while( (line = reader.readLine() ) != null && line.length() != 0) {
          text.append(line);
      }
      rawlen = encoder.CalculateRawSize(text.toString());
      teamsig = new CALLANORSignature(algorithm, bits, rawlen);
      encoder.DecodeData(text.toString(), teamsig.data);
    }
    catch(IOException e) {
      System.err.println("Error reading file");
      return null;
    }
    try {
      reader.close();
    }
    catch(IOException e) {
      System.err.println("Error closing input file");
      return null;
    }
    return new CALLANORCert(teampub, userpub, teamsig);
  }

  /*
   * readKey()
   *
   * Reads a key from file.
   *
   */

  public CALLANORKey readKey(String path) {
    String line = null;
    StringBuffer text = new StringBuffer();
    CALLANORKey key = null;
    int rawlen = 0;
    Base64 encoder = new Base64();
    int algorithm = 0;
    int bits = 0;

    BufferedReader reader;

    try {
      reader = new BufferedReader(new FileReader(path));
    }
    catch(FileNotFoundException e) {
      System.err.println("readKey: File not found");
      return null;
    }
    try {
      // Uses the same header as readCert, followed by one Base64 block that ends at a blank line
      // or the end of the file.
      if( (line = reader.readLine() ) != null) {
        if(line.substring(0, 3).compareToIgnoreCase("RSA")==0) {
          algorithm = CALLANOR_ALGO_RSA;
        }
        else if(line.substring(0, 3).compareToIgnoreCase("ECC")==0) {
          algorithm = CALLANOR_ALGO_ECC;
        }
        else {
          System.err.println("readKey: Invalid algorithm name or no algorithm identifier");
          reader.close();
          return null;
        }
      }
      try {
        bits = Integer.parseInt(line.substring(3));
      }
      catch (NumberFormatException e) {
        System.err.println("Error parsing bits field");
        return null;
      }
      while( (line = reader.readLine() ) != null && line.length() != 0) {
          text.append(line);
      }
      rawlen = encoder.CalculateRawSize(text.toString());
      key = new CALLANORKey(algorithm, bits, rawlen);
      encoder.DecodeData(text.toString(), key.data);
    }
    catch(IOException e) {
      System.err.println("Error reading file");
      return null;
    }
    try {
      reader.close();
    }
    catch(IOException e) {
      System.err.println("Error closing input file");
      return null;
    }
    return key;
  }

  /**
   * Reads len raw bytes into a key that is always tagged RSA with 1024 bits, whatever the file
   * holds.
   */
  public CALLANORKey readKeyBin(String path, int len) throws IOException {
    FileInputStream fin;
    CALLANORKey key;

    fin = new FileInputStream(path);
    key = new CALLANORKey(CALLANOR_ALGO_RSA, 1024, len);
    fin.read(key.data);
    fin.close();
    return key;
  }

  /*
   * readMessage()
   *
   * Reads a message from socket.
   *
   */

  public CALLANORMessage readMessage(Socket socket) {
    BufferedReader reader = null;
    String line = null;
    CALLANORMessage msg = new CALLANORMessage();
    StringBuffer textMessage = new StringBuffer();
    int clen = 0;
    String content;

    try {
      reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    }
    catch(IOException e) {
      System.err.println("readMessage: Error obtaining socket input stream");
      return null;
    }
    try {
      // read message type
      line = reader.readLine();
      if(line==null) {
        System.err.println("readMessage: Error reading message type");
        return null;
      }
      else if(line != null) {
        // The first line must start, ignoring case, with one of three 17-character type prefixes;
        // any other type returns null and prints up to its first four characters.
        if(line.regionMatches(true, 0, "CACK CALLANOR/1.0", 0, 17)) {
          msg.mtype = CALLANOR_MSG_CACK;
        }
        else if(line.regionMatches(true, 0, "RREQ CALLANOR/1.0", 0, 17)) {
          msg.mtype = CALLANOR_MSG_RREQ;
        }
        else if(line.regionMatches(true, 0, "TEAR CALLANOR/1.0", 0, 17)) {
          msg.mtype = CALLANOR_MSG_TEAR;
        }
        else {
          System.err.println("readMessage: Unknown message type - "+line.substring(0, Math.min(4, line.length())));
          return null;
        }
      }

      // readLine strips line endings, so CRLF is appended again and the text keeps the header
      // lines as they were framed.
      textMessage.append(line+"\r\n");

      // read content length
      line = reader.readLine();
      if(line==null) {
        System.err.println("readMessage: Error reading content length");
        return null;
      }
      else if(line != null) {
        // The second line must start, ignoring case, with the content length prefix, and the rest
        // must be a whole number.
        if(!line.regionMatches(true, 0, "Content-length: ", 0, "Content-length: ".length())) {
          System.err.println("readMessage: Error reading content length value");
          return null;
        }
        try {
          clen = Integer.parseInt(line.substring("Content-length: ".length()));
        }
        catch (NumberFormatException e) {
          System.err.println("Error parsing content length");
          return null;
        }
      }

      textMessage.append(line+"\r\n");
      if(clen < 0) {
        System.err.println("readMessage: Invalid content length");
        return null;
      }
      // read the body in chunks so that memory grows with the data actually received
      StringBuffer body = new StringBuffer();
      // Content length counts decoded characters, not bytes. A body of 20000 characters is read in
      // pieces of at most 8192; with length 0 the buffer is empty, the loop is skipped and the
      // body is empty.
      char[] chunk = new char[Math.min(clen, 8192)];
      int remaining = clen;
      while(remaining > 0) {
        int n = reader.read(chunk, 0, Math.min(remaining, chunk.length));
        // If the stream ends early, the body holds only what arrived and may be shorter than the
        // stated length.
        if(n < 0) {
          break;
        }
        body.append(chunk, 0, n);
        remaining -= n;
      }
      content = body.toString();
    }
    catch(IOException e) {
      System.err.println("Error reading message");
      return null;
    }
    // The message text is the two header lines followed by the body.
    msg.setText(textMessage.toString()+content);
    return msg;
  }

  /**
   * Writes each byte as eight binary digits, padding with leading zeros, and parses the string in
   * base 2, so the result is never negative; e.g. {(byte)0x80, 0x01} gives "1000000000000001" =
   * 32769.
   */
  public static BigInteger signedBytesToBigInteger(byte[] signed) {
    int curByte = 0;
    StringBuffer bitstring = new StringBuffer();
    StringBuffer curstr = new StringBuffer();

    for(int i=0; i<signed.length; i++) {
      // convert to bits
      curByte = signed[i] & 0xFF;
      for(int j=0; j<8-Integer.toBinaryString(curByte).length(); j++)
      {
        curstr.append("0");
      }
      curstr.append(Integer.toBinaryString(curByte));
      bitstring.append(curstr);
      // curstr always holds exactly eight digits here, so this clears it for the next byte.
      curstr.delete(0, 8);
    }
    return new BigInteger(bitstring.toString(), 2);
  }

  protected boolean sendTextMsg(Socket socket, String msg) {
    try
    {
        // The string is encoded with the platform default charset; an IOException gives false.
        socket.getOutputStream().write(msg.getBytes());
    }
    catch(IOException e) {
      return false;
    }

    return true;
  }

  /**
   * Gives the same non-negative value as signedBytesToBigInteger but uses the byte-array
   * constructor of BigInteger.
   */
  public static BigInteger signedBytesToBigInteger2(byte[] signed)
  {
   byte[] newb = new byte[signed.length+1];

   // A non-negative first byte already reads as a positive big-endian number.
   if(signed[0]>=0)
   {
    return new BigInteger(signed);
   }

   // prepend a zero byte so the value is read as positive
   System.arraycopy(signed, 0, newb, 1, signed.length);
   // With a leading zero byte, {(byte)0x80, 0x01} becomes {0x00, 0x80, 0x01} = 32769 instead of
   // the two's-complement value −32767.
   newb[0] = 0;
   return new BigInteger(newb);
  }
}
