package CALLANOR;

/* 
 * CALLANORCert.java:
 *      class CALLANORCert
 *      
 *      A message class containing basic CERT message info
 * 
 * Properties:
 *      CALLANORKey teamPublicKey:    Team's public key and 
 *                                  identifier
 *      CALLANORKey userPublicKey:    User's public key and 
 *                                  unique identifier
 *      CALLANORSignature teamSignature:   Team's signature on 
 *                                  the user's public key and
 *                                  unique identifier
 * 
 * Methods (all getters/setters)
 * 
 */

class CALLANORCert extends CALLANORProto
{
    protected CALLANORKey teamPublicKey;
    protected CALLANORKey userPublicKey;
    protected CALLANORSignature teamSignature;

    CALLANORCert()
    {
        teamPublicKey = null;
        userPublicKey = null;
        teamSignature = null;
    }

    CALLANORCert(CALLANORKey teamPublicKey, 
               CALLANORKey userPublicKey,
               CALLANORSignature teamSignature)
    {
        this.teamPublicKey = teamPublicKey;
        this.userPublicKey = userPublicKey;
        this.teamSignature = teamSignature;
    }

    // getters

    public CALLANORKey getTeamPublicKey()
    {
        return teamPublicKey;
    }

    public CALLANORKey getUserPublicKey()
    {
        return userPublicKey;
    }

    public CALLANORSignature getTeamSignature()
    {
        return teamSignature;
    }

    // setters

    public void setTeamPublicKey(CALLANORKey teamPublicKey)
    {
        this.teamPublicKey = teamPublicKey;
    }

    public void setUserPublicKey(CALLANORKey userPublicKey)
    {
        this.userPublicKey = userPublicKey;
    }

    public void setTeamSignature(CALLANORSignature teamSignature)
    {
        this.teamSignature = teamSignature;
    }

    
}
