package CALLANOR;

/*
 *      B64Data.java
 *
 *      class B64Data
 *      
 *      internal data structure for storing translated base64 data (called inside of Base64)
 *
 */ 

public class B64Data 
{
    protected byte[] data;
    protected int datalen;

    public B64Data(byte[] data, int datalen)
    {
        this.data = data;
        this.datalen = datalen;
    }

    // getters and setters

    public byte[] getData()
    {
        return data;
    }

    public int getDatalen()
    {
        return datalen;
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }
    
    public void setDatalen(int datalen)
    {
        this.datalen = datalen;        
    }

}
