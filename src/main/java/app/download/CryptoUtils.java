/*
 * Turns a text key and a plaintext into an uppercase hex string of AES ciphertext. encryptToHex
 * runs three steps in order: the key's bytes seed a SHA1PRNG that drives a 128-bit AES
 * KeyGenerator, that key encrypts the plaintext's bytes, and toHex renders each ciphertext byte as
 * two hex digits. Both strings are turned into bytes with the platform default charset, so the
 * result depends on that charset as well as on the inputs.
 */
package app.download;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    public CryptoUtils() { }
	  
    public static String encryptToHex(String key, String cleartext) throws InvalidKeyException, NoSuchAlgorithmException, 
    		                                               BadPaddingException, IllegalBlockSizeException, 
    		                                               NoSuchPaddingException{ 
    	  byte[ ] keyBytes=key.getBytes( );
    	  byte[ ] cleartextBytes=cleartext.getBytes( );
    	  // Despite its name, this holds the derived 16-byte AES key, not ciphertext.
    	  byte[ ] encryptedBytes=deriveAesKey(keyBytes);
    	  byte[ ] ciphertextBytes=aesEncrypt(encryptedBytes, cleartextBytes);
    	  String ciphertext=toHex(ciphertextBytes);
    	  return ciphertext;     
      }
      /**
       * Returns an empty string for null; otherwise the result is exactly twice the array length,
       * e.g. {0x0F, (byte)0xA5} gives "0FA5".
       */
      public static String toHex(byte[ ] buf){ 
		  if(buf!=null){ 
			  StringBuffer result=new StringBuffer(buf.length*2); 
			  for(int i=0; i<buf.length; i++){ 
				  appendHexByte(result, buf[i]); 
			  }
			   return result.toString( );		  
		   }
		  return ""; 
	  }
   private static void appendHexByte(StringBuffer sb, byte b){ 
	   String hexDigits="0123456789ABCDEF"; 
	   // The shift sign-extends negative bytes, and the mask keeps only the low four bits of the
	   // result: (byte)0xA5 is -91, -91>>4 is -6, -6&0xF is 10 giving 'A', then -91&0xF is 5
	   // giving '5'.
	   sb.append(hexDigits.charAt((b>>4)&0x000000000000000F)).append(hexDigits.charAt(b & 0x000000000000000F));
    }
   private static byte[ ] aesEncrypt(byte[ ] encrypted, byte[ ] cleartext) throws InvalidKeyException, NoSuchAlgorithmException, 
   																			   BadPaddingException, IllegalBlockSizeException, 
   																			   NoSuchPaddingException{    	   
       SecretKeySpec secretKeySpec=new SecretKeySpec(encrypted,"AES");    
        // Only the algorithm is named, so the cipher mode and padding are the provider's defaults.
        Cipher cipher=Cipher.getInstance("AES");    
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);    
        byte[ ] result=cipher.doFinal(cleartext);
        return result;   
   }
   private static byte[ ] deriveAesKey(byte[ ] password)throws NoSuchAlgorithmException{    
	    KeyGenerator kgen=KeyGenerator.getInstance("AES");    
	    SecureRandom secureRandom=SecureRandom.getInstance("SHA1PRNG");    
	    // The seed is set before the key generator draws from the generator, so the key follows
	    // from the password bytes as far as the provider's SHA1PRNG honours the seed.
	    secureRandom.setSeed(password);    
	    kgen.init(128, secureRandom);
	    SecretKey secretKey=kgen.generateKey();    
	    byte[ ] result=secretKey.getEncoded( );    
	    return result;  
   }  
}
