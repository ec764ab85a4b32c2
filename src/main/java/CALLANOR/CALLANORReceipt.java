/*
 * Holds one receipt: the consumer's certificate, the provider's public key, a timestamp, a weight
 * and the signature that constructReceipt makes over these values. All fields are plain references
 * or ints with getters and setters.
 */
package CALLANOR;

/**
 * CALLANORReceipt
 *
 * This class manages the receipt object
 *
 */

class CALLANORReceipt extends CALLANORProto {

  /**
   * Its team key, user key and team signature are the first bytes covered by the receipt
   * signature.
   */
  protected CALLANORCert consumerCert;
  protected CALLANORKey providerPublicKey;
  /**
   * Serialized after the keys as a 4-byte big-endian int, followed by weight.
   */
  protected int timestamp;
  protected int weight;
  /**
   * Null when signing failed during constructReceipt.
   */
  protected CALLANORSignature receiptSignature;

  /*
   * Constructor
   *
   * Params:
   * - CALLANORCert consumerCert
   * - CALLANORKey providerPublicKey
   * - int timestamp
   * - int weight
   * - CALLANORSignature receiptSignature
   *
   * Note: Supports null values
   */

  CALLANORReceipt()
  {
    consumerCert = null;
    providerPublicKey = null;
    timestamp = 0;
    weight = 0;
    receiptSignature = null;
  }

  /**
   * Stores each argument as given, with no null checks.
   */
  CALLANORReceipt(CALLANORCert consumerCert, CALLANORKey providerPublicKey,
    int timestamp, int weight, CALLANORSignature receiptSignature)
  {
    this.consumerCert = consumerCert;
    this.providerPublicKey = providerPublicKey;
    this.timestamp = timestamp;
    this.weight = weight;
    this.receiptSignature = receiptSignature;
  }

  /* Getters */

  public CALLANORCert getConsumerCert()
  {
    return consumerCert;
  }

  public CALLANORKey getProviderPublicKey()
  {
    return providerPublicKey;
  }

  public int getTimestamp()
  {
    return timestamp;
  }

  public int getWeight()
  {
    return weight;
  }

  public CALLANORSignature getReceiptSignature()
  {
    return receiptSignature;
  }

  /* Setters */

  public void setConsumerCert(CALLANORCert consumerCert) {
    this.consumerCert = consumerCert;
  }

  public void setProviderPublicKey(CALLANORKey providerPublicKey) {
    this.providerPublicKey = providerPublicKey;
  }

  public void setTimestamp(int timestamp) {
    this.timestamp = timestamp;
  }

  public void setWeight(int weight) {
    this.weight = weight;
  }

  public void setReceiptSignature(CALLANORSignature receiptSignature) {
    this.receiptSignature = receiptSignature;
  }
}
