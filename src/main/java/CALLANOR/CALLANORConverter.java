/*
 * Turns receipt objects into a header-plus-Base64 text message and parses that text back. It also
 * builds a connection message from a certificate and parses acknowledgement and receipt-request
 * messages. The writers build each header in its own buffer so that Content-length can be totalled
 * before the headers are joined. The parsers move one cursor, pos, through the text, match each
 * header name without regard to case and step past each CRLF. A missing header makes a parser
 * return null, or -1 in parseCACKMsg.
 */
package CALLANOR;

import java.io.IOException;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

/**
 * Converts keys, certificates and receipts to and from the text messages "RCPT", "CONN", "CACK"
 * and "RREQ", each headed by a "CALLANOR/1.0" line and CRLF-terminated headers.
 */
class CALLANORConverter extends CALLANORProto {
  /**
   * Shared codec. The writers call EncodeData; the parsers first size a byte array with
   * CalculateRawSize, then let DecodeData fill it.
   */
  protected Base64 b64Encoder = new Base64();

  //constructs a textual representation of a CALLANORReceipt object
  public String receiptToTextMsg(CALLANORReceipt rcpt) {
    StringBuffer text = new StringBuffer();
    // A zero-offset zone makes the Timestamp header render in UTC whatever the host zone is, so
    // the "Z" field prints +0000.
    SimpleTimeZone tz = new SimpleTimeZone(0, "UTC");
    StringBuffer strDate = new StringBuffer();
    StringBuffer strWeight = new StringBuffer();
    StringBuffer algorithm = new StringBuffer();
    StringBuffer encData = new StringBuffer();
    // Sums the characters of the Algorithm, Timestamp and Weight lines and the payload; the first
    // line and the Content-length line itself are not counted.
    int clen = 0;

    if (rcpt == null) {
      System.err.println("receiptToTextMsg: Null receipt");
      return null;
    }
    text.append("RCPT CALLANOR/1.0\r\n");

    algorithm.append("Algorithm: ");
    // CALLANOR_ALGO_ECC is written as ECC and any other code as RSA. The parsers map RSA back to
    // CALLANOR_ALGO_RSA and ECC to CALLANOR_ALGO_ECC.
    switch (rcpt.receiptSignature.algorithm) {
      case CALLANOR_ALGO_ECC:
        algorithm.append("ECC");
        break;
      default:
        algorithm.append("RSA");
        break;
    }
    // The bit count follows the algorithm name with no separator; for example, RSA with 1024 bits
    // gives "Algorithm: RSA1024". The parser depends on that fixed three-letter name.
    algorithm.append(Integer.toString(rcpt.receiptSignature.bits) + "\r\n");
    clen += algorithm.length();
    
    // The timestamp is in seconds. It is widened to long before the multiply by 1000, because
    // 1,000,000,000 seconds times 1000 is far beyond the int range.
    Date d = new Date(((long) rcpt.timestamp) * 1000l);
    SimpleDateFormat fmt = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
    fmt.setTimeZone(tz);
    strDate.append("Timestamp: ");
    // This overload appends the formatted date to strDate; the FieldPosition only fills the
    // required argument.
    fmt.format(d, strDate, new FieldPosition(0));
    strDate.append("\r\n");
    clen += strDate.length();

    strWeight.append("Weight: ".concat(Integer.toString(rcpt.weight).concat("\r\n")));
    clen += strWeight.length();

    // The payload is five Base64 blocks separated by a blank line ("\r\n\r\n"), in a fixed order:
    // team public key, user public key, team signature, provider public key, receipt signature.
    // The parser reads them back in this same order, the last running to the end of the text.
    CALLANORCert cert = rcpt.getConsumerCert();
    encData.append(b64Encoder.EncodeData(cert.getTeamPublicKey().getData(), cert.getTeamPublicKey().getDatalen()) + "\r\n\r\n");
    encData.append(b64Encoder.EncodeData(cert.getUserPublicKey().getData(), cert.getUserPublicKey().getDatalen()) + "\r\n\r\n");
    encData.append(b64Encoder.EncodeData(cert.getTeamSignature().getData(), cert.getTeamSignature().getDatalen()) + "\r\n\r\n");
    encData.append(b64Encoder.EncodeData(rcpt.getProviderPublicKey().getData(), rcpt.getProviderPublicKey().getDatalen()) + "\r\n\r\n");
    encData.append(b64Encoder.EncodeData(rcpt.getReceiptSignature().getData(), rcpt.getReceiptSignature().getDatalen()));
    clen += encData.length();

    // Content-length comes first on the wire but is computed last, which is why every later part
    // was held in its own buffer until now.
    text.append("Content-length: ".concat(Integer.toString(clen)).concat("\r\n"));    
    text.append(algorithm);
    text.append(strDate);
    text.append(strWeight);
    text.append(encData);

    return text.toString();
  }

  //parses a textual representation of a receipt into a CALLANORReceipt object
  public CALLANORReceipt textMsgToReceipt(String text) {
    int datalen = 0;
    SimpleDateFormat fmt = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
    int pos = 0, crlfpos = 0, algorithm = 0, bits = 0, timestamp = 0, weight = 0;

    // 17 is the length of "RCPT CALLANOR/1.0" without its CRLF; pos steps past the CRLF too. The
    // match ignores case.
    if (!text.regionMatches(true, 0, "RCPT CALLANOR/1.0\r\n", 0, 17)) {
      System.err.println("Error parsing message type");
      return null;
    }
    pos += 19;

    if (!text.regionMatches(true, pos, "Content-length: ", 0, "Content-length: ".length())) {
      System.err.println("Could not find Content-length header");
      return null;
    }
    // indexOf runs on substring(pos), so crlfpos is an offset from pos, and pos += crlfpos + 2
    // lands on the next line. The Content-length value itself is never read; the payload is found
    // by its delimiters.
    if ((crlfpos = text.substring(pos).indexOf("\r\n")) == -1)
      return null;
    pos += crlfpos + 2;

    if (!text.regionMatches(true, pos, "Algorithm: ", 0, "Algorithm: ".length())) {
      System.err.println("Could not find algorithm header");
      return null;
    }
    pos += "Algorithm: ".length();
    // Checks that three characters exist before the substring, so a truncated message returns null
    // instead of throwing.
    if (text.length() < pos + 3)
      return null;
    String strAlgorithm = text.substring(pos, pos+3);
    if (strAlgorithm.compareToIgnoreCase("RSA") == 0) {
      algorithm = CALLANOR_ALGO_RSA;
    }
    else if (strAlgorithm.compareToIgnoreCase("ECC") == 0) {
      algorithm = CALLANOR_ALGO_ECC;
    }
    else
      return null;
    pos += 3;

    if ((crlfpos = text.substring(pos).indexOf("\r\n")) == -1) {
      return null;
    }
    try {
      // The bits are the characters between the algorithm name and the CRLF; "RSA1024\r\n" gives
      // 1024, while a space after the name makes parseInt fail.
      bits = Integer.parseInt(text.substring(pos, pos+crlfpos));
    } catch (NumberFormatException e) {
      System.err.println("Error parsing bits field");
      return null;
    }
    pos += crlfpos + 2;

    if (!text.regionMatches(true, pos, "Timestamp: ", 0, "Timestamp: ".length()))
      return null;
    pos += "Timestamp: ".length();
    if ((crlfpos = text.substring(pos).indexOf("\r\n")) == -1)
      return null;
    fmt.setLenient(true);
    Date d;
    // Lenient parsing accepts out-of-range fields by rolling them over. The ParsePosition overload
    // returns null on failure instead of throwing.
    if ((d = fmt.parse(text.substring(pos, pos+crlfpos), new ParsePosition(0))) == null)
      return null;
    // Milliseconds are divided back to whole seconds and narrowed to int, matching how
    // receiptToTextMsg widened the stored value.
    timestamp = (int) (d.getTime() / 1000);
    pos += crlfpos + 2;

    if (!text.regionMatches(true, pos, "Weight: ", 0, "Weight: ".length()))
      return null;
    pos += "Weight: ".length();
    if ((crlfpos = text.substring(pos).indexOf("\r\n")) == -1)
      return null;
    try {
      weight = Integer.parseInt(text.substring(pos, pos+crlfpos));
    } catch (NumberFormatException e) {
      System.err.println("Error parsing weight field");
      return null;
    }
    pos += crlfpos + 2;

    // team pubkey
    crlfpos = text.substring(pos).indexOf("\r\n\r\n");
    if (crlfpos == -1)
      return null;
    // CalculateRawSize sizes the array to the exact decoded length. Every key and signature takes
    // the same algorithm and bits from the single Algorithm header.
    datalen = b64Encoder.CalculateRawSize(text.substring(pos, pos+crlfpos));
    CALLANORKey teampub = new CALLANORKey(algorithm, bits, datalen);
    byte [] data = new byte[datalen];
    b64Encoder.DecodeData(text.substring(pos, pos+crlfpos), data);
    teampub.setData(data);
    // Adding 4 skips the blank-line delimiter, so pos starts the next Base64 block.
    pos += crlfpos + 4;
    
    // user pubkey 
    crlfpos = text.substring(pos).indexOf("\r\n\r\n");
    if (crlfpos == -1)
      return null;
    datalen = b64Encoder.CalculateRawSize(text.substring(pos, pos+crlfpos));
    CALLANORKey userpub = new CALLANORKey(algorithm, bits, datalen);
    data = new byte[datalen];
    b64Encoder.DecodeData(text.substring(pos, pos+crlfpos), data);
    userpub.setData(data);
    pos += crlfpos + 4;

    // team signature
    crlfpos = text.substring(pos).indexOf("\r\n\r\n");
    if (crlfpos == -1)
      return null;
    datalen = b64Encoder.CalculateRawSize(text.substring(pos, pos+crlfpos));
    CALLANORSignature teamsig = new CALLANORSignature(algorithm, bits, datalen);
    data = new byte[datalen];
    b64Encoder.DecodeData(text.substring(pos, pos+crlfpos), data);
    teamsig.setData(data);
    pos += crlfpos + 4;

    //provider public key
    crlfpos = text.substring(pos).indexOf("\r\n\r\n");
    if (crlfpos == -1)
      return null;
    datalen = b64Encoder.CalculateRawSize(text.substring(pos, pos+crlfpos));
    CALLANORKey prov = new CALLANORKey(algorithm, bits, datalen);
    data = new byte[datalen];
    b64Encoder.DecodeData(text.substring(pos, pos+crlfpos), data);
    prov.setData(data);
    pos += crlfpos + 4;

    //receipt signature
    datalen = b64Encoder.CalculateRawSize(text.substring(pos));
    CALLANORSignature rsig = new CALLANORSignature(algorithm, bits, datalen);
    data = new byte[datalen];
    b64Encoder.DecodeData(text.substring(pos), data);
    rsig.setData(data);
    
    // The certificate is rebuilt from the first three blocks, in the order receiptToTextMsg wrote
    // them.
    CALLANORCert cert = new CALLANORCert(teampub, userpub, teamsig);
    return new CALLANORReceipt(cert, prov, timestamp, weight, rsig);
  }

  /**
   * Builds a CONN message. The algorithm and bits come from the team signature. The team public
   * key, user public key and team signature bytes are joined into one Base64 block with no
   * separators or length fields, so a reader must already know each part's length to split them.
   */
  public String constructConnMsg(CALLANORCert cert) {
    StringBuffer text = new StringBuffer();
    StringBuffer algorithm = new StringBuffer();
    StringBuffer encData = new StringBuffer();
    byte [] serializedData = null;
    int serializedDatalen = 0;
    int clen = 0;

    text.append("CONN CALLANOR/1.0\r\n");
    algorithm.append("Algorithm: ");
    switch (cert.getTeamSignature().getAlgorithm()) {
      case CALLANOR_ALGO_ECC:
        algorithm.append("ECC");
        break;
      default:
        algorithm.append("RSA");
        break;
    }
    algorithm.append(Integer.toString(cert.getTeamSignature().getBits()) + "\r\n");
    clen += algorithm.length();

    // Sizes the buffer from the three getDatalen values; the copy loops below also use getDatalen,
    // not the arrays' lengths.
    serializedDatalen = cert.getTeamPublicKey().getDatalen() + cert.getUserPublicKey().getDatalen() + cert.getTeamSignature().getDatalen();
    serializedData = new byte[serializedDatalen];
    byte [] tempData = cert.getTeamPublicKey().getData();
    int tempDataLen = cert.getTeamPublicKey().getDatalen();
    int pos = 0;
    for(int i=0; i<tempDataLen; i++) {
        serializedData[pos] = tempData[i];
        pos++;
    }

    tempData = cert.getUserPublicKey().getData();
    tempDataLen = cert.getUserPublicKey().getDatalen();
    for(int i=0; i<tempDataLen; i++) {
        serializedData[pos] = tempData[i];
        pos++;            
    }
    
    tempData = cert.getTeamSignature().getData();
    tempDataLen = cert.getTeamSignature().getDatalen();
    for(int i=0; i<tempDataLen; i++) {
        serializedData[pos] = tempData[i];
        pos++;
    }
    
    encData.append(b64Encoder.EncodeData(serializedData,serializedDatalen));
    // Content-length here covers only the Algorithm line and the Base64 block, because there are
    // no Timestamp or Weight headers.
    clen += encData.length();

    text.append("Content-length: ".concat(Integer.toString(clen)).concat("\r\n"));
    text.append(algorithm);
    text.append(encData);

    return text.toString();    
  }

  /**
   * Returns the CACK Timestamp in epoch seconds, or -1 when a header is missing. Its pattern
   * differs from the receipt pattern: it expects a zero-padded day and a two-digit year, with
   * literal spaces and a comma quoted.
   */
  int parseCACKMsg(String text) {
    SimpleDateFormat fmt = new SimpleDateFormat("EEE', 'dd' 'MMM' 'yy' 'HH:mm:ss' 'Z", Locale.US);
    int timestamp = 0;
    int pos = 0, crlfpos = 0;

    if (!text.regionMatches(true, 0, "CACK CALLANOR/1.0\r\n", 0, 17)) {
      System.err.println("parseCACKMsg: Error parsing message type");
      return -1;
    }
    // 19 is the 17-character first line plus its CRLF, as in textMsgToReceipt.
    pos += 19;
    if (!text.regionMatches(true, pos, "Content-length: ", 0, "Content-length: ".length())) {
      System.err.println("parseCACKMsg: Could not find Content-length header");
      return -1;
    }
    if ((crlfpos = text.substring(pos).indexOf("\r\n")) == -1) {
      System.err.println("parseCACKMsg: Error parsing line break after Content-length header");
      return -1;
    }
    pos += crlfpos + 2;
    if (!text.regionMatches(true, pos, "Timestamp: ", 0, "Timestamp: ".length())) {
      System.err.println("parseCACKMsg: Could not find Timestamp header");
      return -1;
    }
    pos += "Timestamp: ".length();
    Date d;
    fmt.setLenient(true);

    try {
      // parse(String) reads from the start of the substring and ignores any text after the date.
      // On failure it throws ParseException, so the catch below prints a message and the method
      // returns 0, because timestamp keeps its initial value.
      if ((d = fmt.parse(text.substring(pos))) == null) {
        System.err.println("parseCACKMsg: Error parsing timestamp value");
        return -1;
      }

      timestamp = (int) (d.getTime() / 1000);
    } catch (ParseException ex) {
      System.err.println("parseCACKMsg: Error parsing timestamp string");
    }
    
    return timestamp;
  }
  
  /**
   * Parses an RREQ message: Content-length, Algorithm and Weight headers, with no Timestamp, and
   * then a single Base64 block running to the end. That block becomes the provider public key,
   * which is returned with the weight.
   */
  P2PWNCRREQMsgInfo parseRREQMsg(String text) {
    int datalen = 0;
    int pos = 0, crlfpos = 0, algorithm = 0, bits = 0, weight = 0;
    
    if (!text.regionMatches(true, 0, "RREQ CALLANOR/1.0\r\n", 0, 17)) {
      System.err.println("parseRREQMsg: Error parsing message type");
      return null;
    }
    pos += 19;
    if (!text.regionMatches(true, pos, "Content-length: ", 0, "Content-length: ".length())) {
      System.err.println("parseRREQMsg: Could not find Content-length header");
      return null;
    }
    if ((crlfpos = text.substring(pos).indexOf("\r\n")) == -1) {
      System.err.println("parseRREQmsg: Error parsing line break after Content-length header");
      return null;
    }
    pos += crlfpos + 2;
    if (!text.regionMatches(true, pos, "Algorithm: ", 0, "Algorithm: ".length())) {
      System.err.println("parseRREQMsg: Could not find algorithm header");
      return null;
    }
    pos += "Algorithm: ".length();
    if (text.length() < pos + 3) {
      System.err.println("parseRREQmsg: Invalid algorithm identifier");
      return null;
    }
    String strAlgorithm = text.substring(pos, pos+3);
    if (strAlgorithm.compareToIgnoreCase("RSA") == 0) {
      algorithm = CALLANOR_ALGO_RSA;
    } else if (strAlgorithm.compareToIgnoreCase("ECC") == 0) {
      algorithm = CALLANOR_ALGO_ECC;
    } else {
      System.err.println("parseRREQmsg: Invalid algorithm identifier");
      return null;
    }
    // Same layout as the receipt's Algorithm line: a three-letter name followed directly by
    // decimal bits and a CRLF.
    pos += 3;
    if ((crlfpos = text.substring(pos).indexOf("\r\n")) == -1) {
      System.err.println("parseRREQmsg: Error parsing line break after algorithm header");
      return null;
    }
    try {
      bits = Integer.parseInt(text.substring(pos, pos+crlfpos));
    } catch (NumberFormatException e) {
      System.err.println("parseRREQMsg: Error parsing bits field");
      return null;
    }
    
    pos += crlfpos + 2;
    if (!text.regionMatches(true, pos, "Weight: ", 0, "Weight: ".length())) {
      System.err.println("parseRREQmsg: Error parsing weight header");
      return null;
    }
    pos += "Weight: ".length();
    if ((crlfpos = text.substring(pos).indexOf("\r\n")) == -1) {
      System.err.println("parseRREQmsg: Error parsing line break after weight header");
      return null;
    }
    try {
      weight = Integer.parseInt(text.substring(pos, pos+crlfpos));
    } catch (NumberFormatException e) {
      System.err.println("parseRREQMsg: Error parsing weight field");
      return null;
    }

    pos += crlfpos + 2;
    // With only one block there is no blank-line delimiter to find; the rest of the text is
    // decoded as the provider key, sized by CalculateRawSize.
    datalen = b64Encoder.CalculateRawSize(text.substring(pos));
    CALLANORKey prov = new CALLANORKey(algorithm, bits, datalen);
    byte[] data = new byte[datalen];
    b64Encoder.DecodeData(text.substring(pos), data);
    prov.setData(data);
    
    return new P2PWNCRREQMsgInfo(prov, weight);
  }  
  
  /* test object->text and text->object conversions */
  public static void main(String args[]) throws IOException {
    Date d = new Date();

    CALLANORKey pk = new CALLANORKey(CALLANOR_ALGO_RSA, 1024, "public key".length());
    pk.setData("public key".getBytes());
    
    CALLANORKey prkey = new CALLANORKey(CALLANOR_ALGO_RSA, 1024, "private key".length());
    prkey.setData("private key".getBytes());

    CALLANORSignature sig = new CALLANORSignature(CALLANOR_ALGO_RSA, 1024, "cert sig".length());
    sig.setData("cert sig".getBytes());
    CALLANORCert cert = new CALLANORCert(pk,prkey,sig);

    CALLANORKey prov = new CALLANORKey(CALLANOR_ALGO_RSA, 1024, "provider".length());
    prov.setData("provider".getBytes());
    // The same signature object serves as both the certificate's team signature and the receipt
    // signature. The timestamp is the current time truncated to seconds, which is the precision
    // the text format carries.
    CALLANORReceipt rcpt = new CALLANORReceipt(cert, prov, (int) (d.getTime() /1000), 1000, sig);

    CALLANORConverter c = new CALLANORConverter();

    String text = c.receiptToTextMsg(rcpt);
    System.out.println(text);
    CALLANORReceipt r2 = c.textMsgToReceipt(text);

    // A failed parse has already printed its reason to stderr, so main just stops.
    if (r2 == null)
      return;

    text = c.receiptToTextMsg(r2);
    System.out.println(text);
  }
}
