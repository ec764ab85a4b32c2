/*
 * Turns stored key bytes into Java RSA keys, runs RSA with PKCS#1 padding, and builds signatures
 * and receipts on top of that. A receipt request flows constructReceipt → serializeReceiptInfo →
 * signMessage → cryptMessage → internalToKey → internalToKeySpec, which reads key bytes into
 * numbers through P2PWNCio.signedBytesToBigInteger2. A signature is the SHA-1 digest of the data
 * run through cryptMessage in encrypt mode, and verifySignature reverses this in decrypt mode.
 * Failures are printed to standard error and returned as null, or as false from verifySignature,
 * so callers must check results at each step.
 */
package CALLANOR;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

class CALLANORCrypt extends CALLANORProto {

  /**
   * Returns a new array with the bytes in reverse order and leaves the input untouched, e.g. {1,
   * 2, 3} gives {3, 2, 1}; an empty array gives an empty array.
   */
  public static byte[] reverseByteOrder(byte[] arr) {
    int i = 0;
    int j = 0;
    byte[] retval = new byte[arr.length];

    // i walks down from the last index while j walks up from zero, so retval[0] gets
    // arr[length-1].
    for(i=arr.length; i>0; i--) {
      retval[j] = arr[i-1];
      j++;
    }
    return retval;
  }

  /**
   * Builds the JCA key spec from the raw key bytes, or returns null for a null key or any
   * algorithm other than RSA.
   */
  protected KeySpec internalToKeySpec(CALLANORKey key, boolean pub) {
    if(key==null) {
	    return null;
    }

    // private key data holds the modulus followed by the private exponent
    byte[] publicModulus = new byte[key.datalen/2];
    byte[] privateExponent = new byte[key.datalen/2];
    // The public exponent is fixed at 65537 and is not read from the key data.
    BigInteger publicExponent = new BigInteger(Integer.toString(65537));

    switch(key.algorithm) {
    case CALLANOR_ALGO_RSA:
      if(pub) {
        // For a public key the whole data array is the modulus.
        return new RSAPublicKeySpec(P2PWNCio.signedBytesToBigInteger2(key.data), publicExponent);
      }
      else {
        // The private key data is split in halves: with datalen 256, bytes 0–127 become the
        // modulus and bytes 128–255 become the private exponent.
        for(int i=0; i<(key.datalen/2); i++) {
          publicModulus[i] = key.data[i];
        }
        int j = 0;
        for(int i=(key.datalen/2); i<key.datalen; i++) {
          privateExponent[j] = key.data[i];
          j++;
        }
        return new RSAPrivateKeySpec(P2PWNCio.signedBytesToBigInteger2(publicModulus),
            P2PWNCio.signedBytesToBigInteger2(privateExponent));
      }
    default:
      return null;
    }
  }

  /**
   * Wraps internalToKeySpec in an RSA KeyFactory, giving a public key when pub is true and a
   * private key otherwise, or null after printing the error.
   */
  protected Key internalToKey(CALLANORKey key, boolean pub) {
    KeyFactory kfact;

    try {
      kfact = KeyFactory.getInstance("RSA");
    }
    catch(NoSuchAlgorithmException e) {
      System.err.println("internalToKey: No such algorithm");
      return null;
    }
    if(pub) {
      try {
        return kfact.generatePublic(internalToKeySpec(key, true));
      }
      catch(InvalidKeySpecException e) {
        System.err.println("internalToKey: Invalid Public Key KeySpec");
        return null;
      }
    }
    else {
      try {
        return kfact.generatePrivate(internalToKeySpec(key, false));
      }
      catch(InvalidKeySpecException e) {
        System.err.println("internalToKey: Invalid Private Key KeySpec");
        return null;
      }
    }
  }


  /**
   * Runs RSA over message in the given mode, using the public key from the key data when pub is
   * true and the private key otherwise; returns null for a bad mode, a non-RSA key or any cipher
   * error.
   */
  protected byte[] cryptMessage(byte[] message,
    CALLANORKey key, int cipherMode, boolean pub) {
    System.err.println("cryptMessage: Encrypting using public key: "+pub);

    if(cipherMode!=Cipher.ENCRYPT_MODE && cipherMode!=Cipher.DECRYPT_MODE) {
      System.err.println("cryptMessage: Invalid Cipher Mode");
      return null;
    }

    if(key.algorithm==CALLANOR_ALGO_RSA) {
      Cipher cipher;
      RSAPrivateKey privkey = null;
      RSAPublicKey pubkey = null;

      if(pub) {
        pubkey = (RSAPublicKey)internalToKey(key, pub);
      }
      else {
        privkey = (RSAPrivateKey)internalToKey(key, pub);
      }
      try {
        // The SunJCE provider is named explicitly, so this fails with NoSuchProviderException on a
        // runtime that lacks it.
        cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
      }
      catch(NoSuchAlgorithmException e) {
        System.err.println("encryptMessage: No such algorithm");
        return null;
      }
      catch(NoSuchPaddingException e) {
        System.err.println("encryptMessage: No such padding");
        return null;
      }
      catch(NoSuchProviderException e) {
        System.err.println("encryptMessage: No such provider - SunJCE");
        return null;
      }
      try {
        if(pub) {
          cipher.init(cipherMode, pubkey);
        }
        else {
          cipher.init(cipherMode, privkey);
        }
      }
      catch(InvalidKeyException e) {
        System.err.println("encryptMessage: Invalid key");
        return null;
      }
      try
      {
        // RSA produces no output from update, so the whole result comes from doFinal; with PKCS#1
        // padding the input must be at least 11 bytes shorter than the modulus.
        cipher.update(message);
        return cipher.doFinal();
      }
      catch(BadPaddingException e) {
        System.err.println("encryptMessage: Bad Padding");
        e.printStackTrace();
        return null;
      }
      catch(IllegalBlockSizeException e) {
        System.err.println("encryptMessage: Illegal Block Size");
        e.printStackTrace();
        return null;
      }
    }
    else {
      return null;
    }
  }


  /**
   * Hashes the message with SHA-1 and encrypts the 20-byte digest with the chosen key half; a null
   * message or any failure gives null.
   */
  protected CALLANORSignature signMessage(CALLANORKey key, byte[] message, boolean pub) {
    byte[] digest;

    if(message==null) {
      System.err.println("Null message");
      return null;
    }
    try {
      MessageDigest md = MessageDigest.getInstance("SHA1");

      md.update(message);
      digest = md.digest();
    }
    catch(NoSuchAlgorithmException e) {
      System.err.println("signMessage: No such algorithm - SHA1");
      return null;
    }

    if(digest==null) {
      System.err.println("Null digest");
      return null;
    }
    // pub is passed straight through, so the same flag selects which half of the key encrypts the
    // digest.
    byte[] signatureData = cryptMessage(digest, key, Cipher.ENCRYPT_MODE, pub);
    if(signatureData==null) {
      System.err.println("Null signature data");
      return null;
    }
    // datalen of the signature becomes the cipher output length, e.g. 128 bytes for a 1024-bit
    // modulus.
    return new CALLANORSignature(key.algorithm, key.bits, signatureData);
  }

  protected boolean verifySignature(CALLANORSignature signature,
    CALLANORKey key, byte[] message, boolean pub) {
    // The signature is the encrypted SHA1 digest; decrypt it and
    // compare with the digest of the message

    byte[] digest;

    try {
      MessageDigest md = MessageDigest.getInstance("SHA1");

      md.update(message);
      digest = md.digest();
    }
    catch(NoSuchAlgorithmException e) {
      System.err.println("signMessage: No such algorithm - SHA1");
      return false;
    }
    byte[] signatureData = cryptMessage(signature.data, key, Cipher.DECRYPT_MODE, pub);

    // If decryption fails, signatureData is null and Arrays.equals returns false, so any failure
    // reads as an invalid signature.
    return(Arrays.equals(digest, signatureData));
  }

  /* helper functions */

  protected byte[] serializeReceiptInfo(CALLANORCert cert, CALLANORKey prov,
    int timestamp, int weight) {
    int len = 0;
    ByteBuffer buff = ByteBuffer.allocate(8);

    if(cert==null) {
      System.err.println("serializeReceiptInfo: Null certificate");
      return null;
    }
    if(prov==null) {
      System.err.println("serializeReceiptInfo: Null provider key");
      return null;
    }
    // The output is the team public key, user public key, team signature and provider key bytes,
    // then 8 bytes for timestamp and weight; four 128-byte parts give 520 bytes, with timestamp at
    // 512–515 and weight at 516–519.
    len = cert.teamPublicKey.datalen + cert.userPublicKey.datalen +
      cert.teamSignature.datalen + prov.datalen + 8;
    // ByteBuffer writes big-endian by default, so the most significant byte of each int comes
    // first.
    buff.putInt(timestamp);
    buff.putInt(weight);
    byte[] retval = new byte[len];
    int pos = 0;
    // Each copy uses the part's datalen, not the length of its data array.
    for(int i=0; i<cert.teamPublicKey.datalen; i++) {
      retval[pos] = cert.teamPublicKey.data[i];
      pos++;
    }
    for(int i=0; i<cert.userPublicKey.datalen; i++) {
      retval[pos] = cert.userPublicKey.data[i];
      pos++;
    }
    for(int i=0; i<cert.teamSignature.datalen; i++) {
      retval[pos] = cert.teamSignature.data[i];
      pos++;
    }
    for(int i=0; i<prov.datalen; i++) {
      retval[pos] = prov.data[i];
      pos++;
    }
    for(int i=0; i<8; i++) {
      retval[pos] = buff.array()[i];
      pos++;
    }
    return retval;
  }


  /* Receipt functionality */

  public CALLANORReceipt constructReceipt(CALLANORCert cert, CALLANORKey prov,
    int timestamp, int weight, CALLANORKey key, boolean pub) {
    // The signature covers the serialized bytes; if serializing or signing fails, the receipt is
    // still built but with a null signature.
    byte[] rinfo = serializeReceiptInfo(cert, prov, timestamp, weight);
    CALLANORSignature rsig = signMessage(key, rinfo, pub);

    return (new CALLANORReceipt(cert, prov, timestamp, weight, rsig));
  }

  /* Cryptography Test */

  public static void cryptTest(CALLANORKey priv, CALLANORKey pub, byte[] data) throws
    NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    // Checks a key pair with the standard JCA SHA1withRSA signer, printing the first byte of each
    // key component and then the verification result.
    CALLANORCrypt crypter = new CALLANORCrypt();
    byte[] signed;

    RSAPrivateKey PRIV = (RSAPrivateKey)crypter.internalToKey(priv, false);
    RSAPublicKey PUB = (RSAPublicKey)crypter.internalToKey(pub, true);

    System.err.println("My keys:\nPrivate:\n"+ PRIV.getPrivateExponent().toByteArray()[0]+" - "+
      PRIV.getModulus().toByteArray()[0]);
    System.err.println("Public:\n"+ PUB.getPublicExponent().toByteArray()[0]+" - "+
      PUB.getModulus().toByteArray()[0]);

    // Signs data with the private key; the second Signature object verifies it with the public
    // key.
    Signature sig = Signature.getInstance("SHA1withRSA");
    sig.initSign(PRIV);
    sig.update(data);
    signed = sig.sign();

    Signature sig2 = Signature.getInstance("SHA1withRSA");

    sig2.initVerify(PUB);
    sig2.update(data);
    System.err.println(sig2.verify(signed));

  }
}
