/*
 * Splits a hex string of TLV data into maps keyed by tag, reading two hex characters per byte.
 * parseTlvToMap reads the tag, length and value of each item. parseTlvLinked reads only tag and
 * length pairs, with no values between them, and keeps their order. Null input throws a
 * RuntimeException; non-hex characters or data that ends partway through an item throw one that
 * wraps the cause. An empty string gives an empty map.
 */
package com.lk.td.pay.nfc;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * TLV 解析
 */
public class TlvParser {
    
    /**
     * A later item with the same tag overwrites the earlier one, and the HashMap keeps no order.
     */
    public static Map parseTlvToMap(String tlv){
        if (tlv == null){
            throw new RuntimeException("Invalid tlv");
        }
        String s = tlv;
        Map tlvMap = new HashMap();
        int i = 0;
        while (i < s.length()) {
            String t = ""; //Tag
            int offsetIncrement = 0; //offset increment
            String l = ""; //Length
            String v = ""; //Value
            
            try{
                t = s.substring(i, i+2);
                offsetIncrement += 2;
                int tagBase10 = Integer.parseInt(t, 16);
                //Check for subsequent Tag bytes
                if ((tagBase10 & 0x1F) == 0x1F){
                    t += s.substring(i+offsetIncrement, i+offsetIncrement + 2);
                    offsetIncrement +=2;
                }
                l = s.substring(i + offsetIncrement, i + offsetIncrement + 2);
                offsetIncrement += 2;
                int lengthBase10 = Integer.parseInt(l, 16);
                // Long form: for 81A0, 0x81 - 0x80 gives 1 further length byte, A0, so the value
                // is 160 bytes, or 320 hex characters; l is replaced by those bytes.
                if (lengthBase10 > 0x80) { //If the length is > 128
                    int nrFollowingLLBytes = lengthBase10 - 0x80;
                    l = s.substring(i + offsetIncrement, i + offsetIncrement + (nrFollowingLLBytes*2));
                    offsetIncrement += nrFollowingLLBytes*2;
                }
                // The value spans twice the byte length in hex characters, so a length of 06 takes
                // 12 characters.
                v = s.substring(i + offsetIncrement, i + offsetIncrement + (Integer.parseInt(l, 16)*2));        
                offsetIncrement += (Integer.parseInt(l, 16))*2;
                tlvMap.put(t, v);
                
                //update offset
                i += offsetIncrement;
            }
            catch (NumberFormatException nfe){
                throw new RuntimeException("Error parsing number",nfe);
            }
            catch (IndexOutOfBoundsException ioob){
                throw new RuntimeException("Error processing field", ioob);
            }
        }
        return tlvMap;
    }
    
    /**
     * Input 9F02069F0306 gives {9F02=06, 9F03=06} in input order. Each stored length is the raw
     * one-byte hex string, and no value bytes are skipped.
     */
    public static HashMap parseTlvLinked(String tlv){
    	  if(tlv == null) {
              throw new RuntimeException("Invalid tlv, null");
          }
          String s = tlv;
          HashMap tlvMap = new LinkedHashMap();
          int i = 0;
          while (i < s.length()) {
              String t = ""; //Tag
              int offsetIncrement = 0; //offset increment
              String l = ""; //Length
              
              try {
                  t = s.substring(i, i + 2);
                  offsetIncrement+=2;
                  int tag_value = Integer.parseInt(t, 16);
                  
                  if ((tag_value & 0x1F) == 0x1F) {
                      t += s.substring(i + offsetIncrement, i + offsetIncrement + 2);
                      offsetIncrement += 2;
                  }
                  
                  l = s.substring(i + offsetIncrement, i + offsetIncrement + 2);
                  offsetIncrement+=2; // 2 hex characters per byte
                  
                  tlvMap.put(t, l);
                  
                  //update index counter
                  i += offsetIncrement;
              } catch (NumberFormatException e){
                  throw new RuntimeException("Error parsing number",e);
              } 
              catch (IndexOutOfBoundsException ioob){
                  throw new RuntimeException("Error processing field", ioob);
              }
          }
          // 返回tag和length
          return tlvMap;
    
    	
    }
}
