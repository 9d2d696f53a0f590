/*
 * Decrypts strings with a Blowfish key given as text. initialize must run before decrypt, because
 * it creates both the key and the cipher. decrypt splits off a trailing padding digit, decodes the
 * rest to bytes through Utils.decodeBytes, decrypts them with no padding, and trims that many
 * characters off the plain text.
 */
package com.melrotra.dmexpress.generic;

import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

public class DMXOpenSSLBlowfish {

	SecretKeySpec secretKeySpec = null;
	// Cipher class object used for decryption.
	Cipher cipher = null;

	public void initialize(String keyStr) throws Exception {
		// Create a SecretKeySpec object to specify that this is the blowfish algorithm
		secretKeySpec = new SecretKeySpec(keyStr.getBytes("UTF-8"), "Blowfish");
		// Retrieve the Blowfish-specific Cipher object
		cipher= Cipher.getInstance("Blowfish/ECB/NoPadding");
	}

	// Decrypt cipher data with preinitialized symmetric key.
	private String decryptText(byte[] cipherBytes) {  
		String plainText = null;
		try {
			// The cipher is reinitialised on each call, so every decryption starts from a fresh
			// state.
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
			byte[] plainBytes = cipher.doFinal(cipherBytes);

			// The bytes are turned into a String with the platform's default charset.
			plainText = new String(plainBytes); 

		} catch (IllegalBlockSizeException ex) {
			System.out.println(ex);
		} catch (BadPaddingException ex) {
			System.out.println(ex);
		} catch (InvalidKeyException ex) {
			System.out.println(ex);
		}
		return plainText;
	}

	public String decrypt(String inputData){
		// last character specifies the number of padding characters
		int paddingCount = Integer.parseInt(inputData.substring(inputData.length()-1));

		// remove last character from input data
		String encodedData = removeLastNChar(inputData, 1);
		byte[] cipherText = Utils.decodeBytes(encodedData);
		String plainText = decryptText(cipherText);
		plainText= removeLastNChar(plainText, paddingCount);
		return plainText;
	}

	public String removeLastNChar(String str, int numChars) {
		// A string shorter than numChars is returned unchanged. For example, "ab" with 3 stays
		// "ab", while "abc" with 3 becomes "".
		if (str == null  || str.length() <= (numChars - 1)) return str;
		return str.substring(0, str.length() - numChars);
	}


}
