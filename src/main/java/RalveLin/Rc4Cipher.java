/*
 * Encrypts and decrypts whole byte arrays with RC4 through the standard Java Cipher API.
 */
package RalveLin;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Rc4Cipher
{
    public static byte[] encrypt(byte[] data, byte[] key) throws Exception
    {
        SecretKeySpec sks = new SecretKeySpec(key, "RC4"); 
        // A new Cipher per call means each call starts the keystream from the key, with no state
        // kept between calls.
        Cipher cipher = Cipher.getInstance("RC4");
        
        cipher.init(Cipher.ENCRYPT_MODE, sks);
        
        return cipher.doFinal(data);
    }
    
    public static byte[] decrypt(byte[] data, byte[] key) throws Exception
    {
        SecretKeySpec sks = new SecretKeySpec(key, "RC4"); 
        Cipher cipher = Cipher.getInstance("RC4");
        
        cipher.init(Cipher.DECRYPT_MODE, sks);
        
        return cipher.doFinal(data);
    }
}
