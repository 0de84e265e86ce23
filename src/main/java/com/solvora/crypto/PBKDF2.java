package com.solvora.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * PBKDF2 of RFC 2898 with HMAC-SHA1 as its pseudorandom function.
 */
public class PBKDF2 {
	public static byte[] deriveKey(byte[] password, byte[] salt, int iterations, int keyLengthInBytes)
			throws NoSuchAlgorithmException, InvalidKeyException {
		Mac prf = Mac.getInstance("HmacSHA1");
		prf.init(new SecretKeySpec(password, "HmacSHA1"));
		int hLen = prf.getMacLength();
		byte[] key = new byte[keyLengthInBytes];
		// Block i (from 1) is U1 ^ U2 ^ ... ^ Uc, where U1 = PRF(salt || INT(i)) and
		// Uj = PRF(Uj-1); the blocks are concatenated and cut to the key length.
		for (int block = 1, offset = 0; offset < keyLengthInBytes; block++, offset += hLen) {
			prf.update(salt);
			prf.update(new byte[] { (byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block });
			byte[] u = prf.doFinal();
			byte[] t = u.clone();
			for (int j = 1; j < iterations; j++) {
				u = prf.doFinal(u);
				for (int k = 0; k < t.length; k++) {
					t[k] ^= u[k];
				}
			}
			System.arraycopy(t, 0, key, offset, Math.min(hLen, keyLengthInBytes - offset));
		}
		return key;
	}
}
