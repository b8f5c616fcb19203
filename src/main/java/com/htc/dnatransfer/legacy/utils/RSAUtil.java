/*
 * Generates 1024-bit RSA key pairs and decrypts data with the private key. secureDecrypt tries
 * OAEP padding with SHA-256 first. It falls back to decrypt, which uses the provider's default RSA
 * transformation.
 */
package com.htc.dnatransfer.legacy.utils;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.crypto.Cipher;

public class RSAUtil
{    
	public static KeyPair genKey() throws NoSuchAlgorithmException
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		return kpg.generateKeyPair();
	}

	public static byte[] decrypt(PrivateKey prikey, byte[] src) throws Exception
	{
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.DECRYPT_MODE, prikey);
		return cipher.doFinal(src);
	}
	
	public static byte[] secureDecrypt(PrivateKey prikey, byte[] src) throws Exception
    {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPwithSHA-256andMGF1padding");
        cipher.init(Cipher.DECRYPT_MODE, prikey);
        byte[] decBytes;
        try
        {
            decBytes = cipher.doFinal(src);
        }
        catch (Exception e)
        {
            //for backward compatible
            LogUtil.w("RSAUtil", e.getMessage(), e);
            // Any failure of the OAEP attempt is logged as a warning, and the same bytes are
            // decrypted again with the default transformation. Errors from that second attempt go
            // to the caller.
            return decrypt(prikey, src);
        }
        
        return decBytes;
    }

}
