package CALLANOR;

/**
 * CALLANORKeyPair
 *
 * This class manages the key pair object
 *
 */

class CALLANORKeyPair extends CALLANORProto {

  protected CALLANORKey publicKey;
  protected CALLANORKey secretKey;

  /*
   * Constructor
   *
   * Params:
   * - CALLANORKey publicKey
   * - CALLANORKey secretKey
   *
   * Note: A CALLANORKeyPair with a null key is valid
   */

  CALLANORKeyPair(CALLANORKey publicKey, CALLANORKey secretKey)
  {
    this.publicKey = publicKey;
    this.secretKey = secretKey;
  }

  CALLANORKeyPair()
  {
    this.publicKey = null;
    this.secretKey = null;
  }

  /* Getters */

  public CALLANORKey getPublicKey()
  {
    return publicKey;
  }

  public CALLANORKey getSecretKey()
  {
    return secretKey;
  }

  /* Setters */

  public void setPublicKey(CALLANORKey publicKey)
  {
    this.publicKey = publicKey;
  }

  public void setSecretKey(CALLANORKey secretKey)
  {
    this.secretKey = secretKey;
  }
}
