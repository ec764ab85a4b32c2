/*
 * Pairs a provider key with a weight, both set once when constructed and only read afterward.
 */
package CALLANOR;

class P2PWNCRREQMsgInfo {
  protected CALLANORKey providerKey;
  protected int weight;

  P2PWNCRREQMsgInfo(CALLANORKey key, int weight) {
    providerKey = key;
    this.weight = weight;
  }

  public CALLANORKey getProviderKey() {
    return providerKey;
  }

  public int getWeight() {
    return weight;
  }
}
