/*
 * Converts between binary data and the 64-character text encoding, both for in-memory buffers and
 * for whole files. Encoding works three input bytes at a time through EncodeBlock, which maps each
 * 6-bit group to a character of EncTable and pads short groups with '='. Decoding first turns
 * characters into 6-bit values with TranslateB64, skipping whitespace, then rebuilds three bytes
 * from each four values with DecodeBlock. Encoded output is broken with CRLF every nLineLength
 * characters, a length fixed at construction. CalculateB64Size and CalculateRawSize size the
 * buffers for EncodeData and DecodeData, while the file methods stream and need no sizing.
 */
package CALLANOR;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/*
 *      Base64.java
 *
 *      class Base64
 *      
 *      implements basic base64 encoding/decoding functions
 *
 */

public class Base64 
{

 
    /**
     * Encoded characters per output line before a CRLF; the constructors keep it a multiple of 4
     * because the encoders add four characters at a time and test the running count for equality
     * with it.
     */
    protected int nLineLength;

    /**
     * Index is a 6-bit value from 0 to 63 and the entry is its character; EncodeBlock indexes it
     * directly, while TranslateB64 does the reverse with character ranges instead of a lookup.
     */
    protected static byte[] EncTable = new byte[]{'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P',
        		                                  'Q','R','S','T','U','V','W','X','Y','Z','a','b','c','d','e','f',
        		                                  'g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v',
        		                                  'w','x','y','z','0','1','2','3','4','5','6','7','8','9','+','/'};

    // functions

    protected boolean ShouldBeIgnored(char c)
    {      
        // NUL, line breaks, space and tab are skipped by every decoder and by CalculateRawSize, so
        // text wrapped with CRLF or plain LF decodes the same.
        if(c == '\0' || c == '\n' || c == '\r' || c == ' ' || c == '\t')
        {
            return true;
        }
         
        return false;
    }

    protected void CloseQuietly(Closeable file)
    // ******  Closes a file left open by a failed encode/decode ******
    {
        try
        {
            file.close();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Packs the 6-bit value of each significant character among the first inlen chars to the front
     * of the array, so skipped whitespace leaves no gaps, and the returned length counts only
     * those values. '=' maps to 0, so padded groups decode with zero low bits; any other character
     * outside the alphabet makes the whole result null. For example T, W, a CRLF, E and = give 19,
     * 22, 4, 0 with length 4.
     */
    protected B64Data TranslateB64(String b64data, int inlen)
    {
        int i = 0;
        // Starts at -1 and is incremented before each store, so after the loop j + 1 is the number
        // of values written.
        int j = -1;

        char[] b64arr = b64data.toCharArray();
        byte[] translated = new byte[inlen];

        for(i=0; i<inlen; i++)
        {
            translated[i] = 0;
        }

        for(i=0; i<inlen; i++)
        {
            if(! ShouldBeIgnored(b64arr[i]))
            {
                j++;
                if(b64arr[i] >= 'A' && b64arr[i] <= 'Z')
                {
                    translated[j] = (byte) (b64arr[i] - 'A');
                }
               else if(b64arr[i] >= 'a' && b64arr[i] <= 'z')
               {
                    translated[j] = (byte) (b64arr[i] - 'a' + 26);
                }
               else if(b64arr[i] >= '0' && b64arr[i] <= '9')
               {
                    // '0' is code 48 and must map to 52, hence the offset of 4; '9' becomes 61.
                    translated[j] = (byte) (b64arr[i] + 4);
               }
               else if(b64arr[i] == '+')
               {
                    translated[j] = 62;
               }
               else if(b64arr[i] == '/')
               {
                    translated[j] = 63;
               }
               else if(b64arr[i] == '=')
               {
                    translated[j] = 0;
               }
               else
               {
                    return null;
               }                 
            }
        } 

        return new B64Data(translated, j + 1);
    }

    /**
     * len is how many of in's bytes are real: 3 gives four table characters, 2 gives three plus
     * one '=', 1 gives two plus "==". in must still hold three bytes, with unused ones zero so
     * they add no stray bits to the last real character. The & 0xFF stops sign extension of bytes
     * above 127 from corrupting the indices. Example: 0x4D, 0x61, 0x6E split into 19, 22, 5, 46
     * and yield "TWFu".
     */
    protected void EncodeBlock(byte[] in, byte[] out, int len)
    // ******  Encodes a block of data (into base64) ******
    {
		out[0] = EncTable[(in[0] & 0xFF) >>> 2];
		out[1] = EncTable[ ((in[0] & 0xFF & 0x03) << 4) | ((in[1] & 0xFF & 0xF0) >>> 4) ];
		out[2] = ( len > 1 ? EncTable[((in[1] & 0xFF & 0x0F) << 2) | ((in[2] & 0xFF & 0xC0) >>> 6) ] : (byte) '=');
		out[3] = ( len > 2 ? EncTable[in[2] & 0xFF & 0x3F] : (byte) '=');

    }


    /**
     * Inputs come from TranslateB64, so they are 0 to 63 and need no masking; bits shifted above
     * position 7 are dropped by the byte cast. Example: 19, 22, 5, 46 give 0x4D, 0x61, 0x6E. A '='
     * slot arrives as 0, and callers write only the bytes the padding marks as real.
     */
    protected void DecodeBlock(byte[] in, byte[] out)
    // ******  Decodes a block of 4 translated base64 values into 3 bytes ******
    {
        out[0] = (byte) ((in[0] << 2) | (in[1] >> 4));
        out[1] = (byte) ((in[1] << 4) | (in[2] >> 2));
        out[2] = (byte) ((((in[2] << 6) & 0xC0) | in[3]));
    }


    
    // public methods

   public Base64() 
   {
        nLineLength = 64;
   }
    


   /**
    * A length that is not a multiple of 4 falls back to 64, since the encoders' equality test
    * against a count growing in steps of four would otherwise never match and no line breaks would
    * be written.
    */
   public Base64(int nLineLength)
   {
        if(nLineLength % 4 != 0)
        {
            this.nLineLength = 64;
        }
        else
        {
            this.nLineLength = nLineLength;
        }
   }
    
   /**
    * Rounds the data length up to a multiple of 3, takes 4 characters per 3 bytes, then adds 2 for
    * a CRLF per started line. Example with 64-character lines: 10 bytes gives 10 % 3 = 1, (4*12)/3
    * = 16 characters, ceil(16/64) = 1 line, so 18. EncodeData never writes the CRLF after the last
    * line and trims the unused slots.
    */
   public int CalculateB64Size(int nDataLen)
   // *****  Returns the size of nDataLen worth of data (in bytes) when encoded as base64  
   {
        switch(nDataLen % 3)
        {
            case 0:  // no padding, only linebreaks
                return ((4*nDataLen) / 3)+ (2* (int) Math.ceil ( (double) ((4*nDataLen) / 3) / nLineLength) );
            case 1:  // padding "=="
                return (((4*(nDataLen +2)) / 3)+ (2* (int)  Math.ceil ( (double) (((4*(nDataLen+2)) / 3)) / nLineLength) ));  
            case 2:  // padding "="
                return ((4*(nDataLen +1)) / 3) + (2* (int)  Math.ceil ( (double) ((4.0*(nDataLen+1)) / 3.0) / nLineLength) );
        }      
        return 0;
   } 

   /**
    * Counts significant characters, takes three bytes per four, then subtracts one byte per '=' of
    * padding, searched for in the whole string. Example: "TWE=" gives 4*3/4 = 3, minus 1, so 2;
    * use it to size DecodeData's raw buffer.
    */
   public int CalculateRawSize(String b64)
   // *******  Returns the size of b64 when decoded to raw binary data
   {
        int i = 0;
        int blen = 0;

        for(i=0; i<b64.length(); i++)
        {
            if(! ShouldBeIgnored(b64.charAt(i)))
            {
                blen += 1;
            }  
        }  
        
        if(b64.contains("=="))
        {           
             return ((blen * 3) /4 ) - 2;
        }           
             
        else if(b64.contains("="))
        {
             return ((blen * 3) /4 ) - 1;
        }
        
        else
        {
            return ((blen * 3) /4 );
        }     
   }

   String EncodeData(byte[] raw, int datalen)
   // raw is the data to be encoded
   // datalen is the length of raw in bytes
   // length is expressed as raw data (not when encoded as base64)
   // returns the encoded string  (formatted to nLineLength character lines)
   {
        int i=0, j=0;
        int b64len = CalculateB64Size(datalen);

        if(datalen == 0)
        {
            return "";
        }

        // Slots the size estimate leaves unused stay NUL and are trimmed off before returning.
        char[] b64 = new char[b64len];

        for(i=0; i<b64len; i++)  
        {
            b64[i] = '\0';  // note 0 is padding for the string (so will not display in java)
        }

       byte[] b64block = new byte[4];
       byte[] rawblock = new byte[3];

       int curpos = 0;
       int charsinline = 0;

       // Stopping before datalen - 3 leaves the final 1 to 3 bytes for the step below, which
       // chooses the padding; for datalen of 3 or less this loop does not run and i stays 0.
       for(i=0; i<datalen -3; i+=3)      // loop through all full blocks except the last one
       {
          for(j=0; j<3; j++)
          {
              rawblock[j] = raw[i+j];
          }

          EncodeBlock(rawblock, b64block, 3);


          for(j=0; j<4; j++)
          {
             b64[curpos + j] = (char) b64block[j];
          }

          curpos += 4;
          charsinline += 4;

         // A CRLF is only written here, after a full line, so the returned text never ends with a
         // line break.
         if(charsinline == this.nLineLength)
         {
             charsinline = 0;
             b64[curpos] = '\r';
             b64[curpos+1] = '\n';
             curpos += 2;
         } 
        }

        // datalen % 3 is the number of real bytes in the final block; zero means that block is a
        // full three bytes, handled in the else branch.
        if(datalen % 3 != 0)    
        {
            for(j=0; j<(datalen % 3); j++)
            {
                rawblock[j] = raw[i+j];
            }
            for(j=(datalen % 3); j<3; j++)
            {
                rawblock[j] = 0;  // clear bytes left over from the previous block
            }

            EncodeBlock(rawblock, b64block, (datalen % 3));
        }

        else
        {
            for(j=0; j<3; j++)
            {
                rawblock[j] = raw[i+j];
            }

            EncodeBlock(rawblock, b64block, 3);
        }

        for(j=0; j<4; j++)
        {
            b64[curpos + j] = (char) b64block[j];
        }

        // Walks back from the end counting NUL slots; i ends as that count, so the string stops at
        // the last written character.
        for(i = 0; i< b64.length; i++)
        {
            if(b64[b64.length - 1 - i] != '\0')
            {
                break;
            }
        }

        return new String(b64, 0, (b64.length - i));        
   }

   int DecodeData(String b64, byte[] raw)
   // ****  Decodes data from base64 (b64) to raw (stored in raw)
   // ****  the length of resulting data is returned
   // ****  the size of raw (the buffer to place the result) is the caller's responsibility
   {
        int rawpos = 0;
        int i=0, j=0;
        int len = 0;
        int inlen = b64.length();

        // Whitespace is dropped here, so len counts only alphabet characters and '='; null,
        // meaning a character outside the alphabet, is reported as -1.
        B64Data translated = TranslateB64(b64, inlen);

        if(translated == null)
        {
            return -1;
        }

        len = translated.getDatalen();

        if(len == 0)
        {
            return 0;
        }

        byte[] datablock = new byte[4];
        byte[] rawblock = new byte[3];

        // Decodes every group of four except the last, which stays at index i for the padding
        // checks below; each group here yields three bytes.
        for(i=0; i<(len-4); i+=4)
        {
            for(j=0; j<4; j++)
            {
                datablock[j] = translated.getData()[i+j];
            }
            DecodeBlock(datablock, rawblock);
            for(j=0; j<3; j++)
            {
                raw[rawpos + j] = rawblock[j];
            }
            rawpos+=3;
        }

        // Padding is searched for anywhere in the string: "==" leaves one real byte in the last
        // group, a single '=' leaves two, none leaves three.
        if(b64.contains("=="))
        {
            for(j=0; j<4; j++)
            {
                datablock[j] = translated.getData()[i+j];
            }

            DecodeBlock(datablock, rawblock);
            raw[rawpos] = rawblock[0];
            rawpos+=1;
            
            return rawpos;
        }

     else if(b64.contains("="))
      {
        
        for(j=0; j<4; j++)
        {
            datablock[j] = translated.getData()[i+j];
        }

            DecodeBlock(datablock, rawblock);
         for(j=0; j<2; j++)
         {
            raw[rawpos + j] = rawblock[j];
         }

      rawpos+=2;

      return rawpos;
      }

      else
      {
        
          for(j=0; j<4; j++)
          {
            datablock[j] = translated.getData()[i+j];
          }

            DecodeBlock(datablock, rawblock);

         for(j=0; j<3; j++)
         {
            raw[rawpos+j] = rawblock[j];
         }
         rawpos += 3;              

	    return rawpos;
       }
    }

   
   /**
    * Writes one encoded group per read of up to three bytes, the read count choosing the padding,
    * and a CRLF after every nLineLength characters. Unlike EncodeData, output whose length is an
    * exact multiple of nLineLength ends with a CRLF. An empty input file gives an empty output
    * file.
    */
   public int EncodeFile(String infile, String outfile)
   // *****  Encodes infile to base64 (stored in outfile)
   // *****  returns -1 on failure  0 otherwise
   {
        int j=0;
        int charsinline = 0;

        byte[] rawblock = new byte[3];
        byte[] b64block = new byte[4];

        FileInputStream fin;
        FileOutputStream fout;

        int bytesread = 0;

        try
        {
             fin = new FileInputStream(infile);
        }
         catch (FileNotFoundException e)
        {
            System.err.println("EncodeFile: File not found");
            return -1;
        }
        try 
        {
            fout = new FileOutputStream(outfile);
        }
        catch (FileNotFoundException e) 
        {
            System.err.println("EncodeFile: Error opening file");
            CloseQuietly(fin);
            return -1;
        }

        try 
        {
            while((bytesread = fin.read(rawblock)) != -1)
            {
                for(j=bytesread; j<3; j++)
                {
                    rawblock[j] = 0;  // clear bytes left over from the previous block
                }

                EncodeBlock(rawblock, b64block, bytesread);
                fout.write(b64block);
                charsinline += 4;

                if(charsinline == this.nLineLength)
                {
                    charsinline = 0;
                    fout.write('\r');
                    fout.write('\n');
                }
            }
        }   
           catch(IOException e)
        {
            System.err.println("EncodeFile: Error encoding file");
            CloseQuietly(fin);
            CloseQuietly(fout);
            return -1;
        }

        // Reached only after reading hit end of file; each close failure is reported and turned
        // into -1.
        try 
        {
            fin.close();
        } 
        catch (IOException e) 
        {
            System.err.println("EncodeFile: Error closing input file");
            return -1;
        }
            
        try 
        {
            fout.close();
        } 
        catch (IOException e) 
        {
            System.err.println("EncodeFile: Error closing output file");
            return -1;
        }

        return 0;
}



   /**
    * Gathers four significant characters one byte at a time, then translates and decodes that
    * group and writes three, two or one bytes for no padding, one '=' or "==". Line breaks may
    * fall anywhere, even inside a group.
    */
   public int DecodeFile(String infile, String outfile)
   // *****  Decodes infile from base64  (stored in outfile)
   // *****  returns -1 on failure  0 otherwise
   {
    
    int j=0, blocklen=0;


    byte[] rawblock = new byte[3];
    byte[] b64block = new byte[4];

    int nextbyte = 0;

    FileInputStream fin;
    FileOutputStream fout;

    try
    {
         fin = new FileInputStream(infile);
    }
     catch (FileNotFoundException e)
    {
        System.err.println("DecodeFile: File not found");
        return -1;
    }
    try 
    {
        fout = new FileOutputStream(outfile);
    }
    catch (FileNotFoundException e) 
    {
        System.err.println("DecodeFile: Error opening file");
        CloseQuietly(fin);
        return -1;
    }

    try 
    {
        while((nextbyte = fin.read()) != -1)
        {
             if(! ShouldBeIgnored((char) nextbyte))
            {
                b64block[blocklen] = (byte) nextbyte;
                blocklen++;
            }

           // Padding is judged per group here as soon as the fourth character arrives, not over
           // the whole input as in DecodeData.
           if(blocklen == 4)
           {
               B64Data translated = TranslateB64(new String(b64block), 4);
               if(translated == null)
               {
                 // This error goes to standard output, unlike the others, and the partly written
                 // output file is left in place.
                 System.out.println("data error\n");
                 CloseQuietly(fin);
                 CloseQuietly(fout);
                 return -1;
               }
         
               DecodeBlock(translated.getData(), rawblock);

            if(! new String(b64block).contains("=="))
            {
                if(new String(b64block).contains("="))
                {
                    for(j=0; j<2; j++)
                    {
                       fout.write(rawblock[j]);
                    }
                }
                else
                {
                    for(j=0; j<3; j++)
                    {
                       fout.write(rawblock[j]);
                    }
                }
            }

            else
            {
               fout.write(rawblock[0]); 
            }
            
            blocklen = 0;

           }  // block of 4 = len
         }  // while
        } 
        catch(IOException e)
        {
           System.err.println("DecodeFile: Error decoding file");
           CloseQuietly(fin);
           CloseQuietly(fout);
           return -1;
        }

    // Leftover characters that do not fill a group make the call fail, though the bytes of earlier
    // groups are already written.
    if(blocklen != 0)
    {
        System.err.println("DecodeFile: Incomplete last block");
        CloseQuietly(fin);
        CloseQuietly(fout);
        return -1;
    }

    try 
    {
        fin.close();
    } 

    catch (IOException e) 
    {
        System.err.println("DecodeFile: Error closing input file");
        return -1;
    }


    try 
    {
        fout.close();
    } 

    catch (IOException e) 
    {
        System.err.println("DecodeFile: Error closing output file");
        return -1;
    }


    return 0;
}

   

    public static void main(String[] args) throws IOException
    {
	    Base64 encoder;
    	encoder = new Base64();

    	if (args.length < 3)
    	{
    	    System.err.println("Usage: java Base64 -[d/e] <infile> <outfile>");
	        return;
	    }

	    // The first argument picks the direction; the -1 results of the file methods are ignored,
	    // so failures show only in their error messages.
	    if (args[0].compareTo("-d") == 0)
	    {
	       encoder.DecodeFile(args[1], args[2]);

	    }

	    else if (args[0].compareTo("-e") == 0)
	    {
	        encoder.EncodeFile(args[1], args[2]);
	    }

	    else
	    {
	        System.err.println("Usage: java -[d/e] <infile> <outfile>");
	    }
    }

}
