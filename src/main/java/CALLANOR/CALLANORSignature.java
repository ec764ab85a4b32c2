package CALLANOR;

/**
 * CALLANORSignature
 *
 * This class manages the signature object
 *
 * Contains:
 * - int algorithm
 * - int bits
 * - int datalen
 * - byte[] data
 *
 * Methods:
 * - constructors
 * - getters
 * - setters
 *
 */

/* Class Declaration and Constructers */

class CALLANORSignature extends CALLANORProto {

  protected int algorithm;
  protected int bits;
  protected int datalen;
  protected byte data[];

  CALLANORSignature()
  {
    algorithm = 0;
    bits = 0;
    datalen = 0;
  }

  CALLANORSignature(int algorithm, int bits, int datalen)
  {
    this.algorithm = algorithm;
    this.bits = bits;
    this.datalen = datalen;
    this.data = new byte[datalen];
  }

  CALLANORSignature(int algorithm, int bits, byte[] data) {
    this.algorithm = algorithm;
    this.bits = bits;
    this.data = data;
    this.datalen = data.length;
  }

  /* getters */

  public int getAlgorithm()
  {
    return algorithm;
  }

  public int getBits()
  {
    return bits;
  }

  public int getDatalen()
  {
    return datalen;
  }

  public byte[] getData()
  {
    return data;
  }

  /* setters */

  public void setAlgorithm(int algorithm)
  {
    this.algorithm = algorithm;
  }

  public void setBits(int bits)
  {
    this.bits = bits;
  }

  public void setData(byte[] data)
  {
    this.data = data;
  }
}
