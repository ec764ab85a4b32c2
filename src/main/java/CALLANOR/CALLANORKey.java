package CALLANOR;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * CALLANORKey
 *
 * This class manages the key object
 *
 * Methods :
 * - Getters
 * - Setters
 * - A key data to binary file writer
 *
 */

/* Class Implementation */

class CALLANORKey extends CALLANORProto {

  protected int algorithm;
  protected int bits;
  protected int datalen;
  protected byte data[];

  CALLANORKey()
  {
    algorithm = 0;
    bits = 0;
    datalen = 0;
  }

  CALLANORKey(int algorithm, int bits, int datalen)
  {
    this.algorithm = algorithm;
    this.bits = bits;
    this.datalen = datalen;
    this.data = new byte[datalen];
  }

  /* Getters */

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

  /* Setters */

  public void setAlgorithm(int algorithm)
  {
    this.algorithm = algorithm;
  }

  public void setBits(int bits)
  {
    this.bits = bits;
  }

  /*
   * setData()
   *
   * Sets the data byte array of the key.
   *
   * Returns: void
   */
  public void setData(byte[] data)
  {
    this.data = data;
  }

  /*
   * keyDataToBinaryFile()
   *
   * Outputs the key data to the specified file.
   *
   * Params:
   * - String outfile
   *
   * Returns: int errno (0 for success)
   *
   */

  public int keyDataToBinaryFile(String outfile)
  {
    FileOutputStream fout;

    try {
      fout = new FileOutputStream(outfile);
    }
    catch(FileNotFoundException e) {
      System.err.println("keyDataToBinaryFile: Error opening file");
      return -1;
    }
    try {
      fout.write(data);
    }
    catch(IOException e) {
      System.err.println("keyDataToBinaryFile: Error decoding file");
      return -1;
    }
    try {
      fout.close();
    }
    catch(IOException e) {
      System.err.println("keyDataToBinaryFile: Error closing output file");
      return -1;
    }
    return 0;
  }
}
