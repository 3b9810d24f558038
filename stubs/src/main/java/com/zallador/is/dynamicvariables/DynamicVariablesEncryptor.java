/* Stand-in for the host integration server's API: encrypts secret values of variable templates. */
package com.zallador.is.dynamicvariables;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.util.security.WmSecureString;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Secrets are written as "{AES}" + Base64(iv | AES-GCM ciphertext). The key is derived from the
 * system property "dynamicvariables.key" (a fixed stand-in phrase when it is not set).
 */
public class DynamicVariablesEncryptor {
	private static final String PREFIX = "{AES}";
	private static final DynamicVariablesEncryptor INSTANCE = new DynamicVariablesEncryptor();
	private final SecureRandom random = new SecureRandom();

	public static DynamicVariablesEncryptor instance() { return INSTANCE; }

	public boolean isEncrypted(String data) { return data != null && data.startsWith(PREFIX); }

	public String encryptData(String data) throws GeneralSecurityException {
		if (data == null || isEncrypted(data)) return data;
		byte[] iv = new byte[12];
		random.nextBytes(iv);
		Cipher c = cipher(Cipher.ENCRYPT_MODE, iv);
		byte[] ct = c.doFinal(data.getBytes(StandardCharsets.UTF_8));
		byte[] all = new byte[iv.length + ct.length];
		System.arraycopy(iv, 0, all, 0, iv.length);
		System.arraycopy(ct, 0, all, iv.length, ct.length);
		return PREFIX + Base64.getEncoder().encodeToString(all);
	}

	/** Plain values are returned as they are. */
	public String decryptData(String data) throws GeneralSecurityException {
		if (!isEncrypted(data)) return data;
		byte[] all = Base64.getDecoder().decode(data.substring(PREFIX.length()));
		byte[] iv = new byte[12];
		System.arraycopy(all, 0, iv, 0, 12);
		byte[] pt = cipher(Cipher.DECRYPT_MODE, iv).doFinal(all, 12, all.length - 12);
		return new String(pt, StandardCharsets.UTF_8);
	}

	/**
	 * Stores the (decrypted) value under the handle in the shared outbound password store, where
	 * OutboundPasswordManager.retrievePassword(handle) finds it.
	 */
	public void updatePasswordInPassMan(String handle, String data) throws Exception {
		OutboundPasswordManager.storePassword(null, handle, new WmSecureString(decryptData(data)));
	}

	private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
		String phrase = System.getProperty("dynamicvariables.key", "dynamic-variables-stand-in-key");
		byte[] key = MessageDigest.getInstance("SHA-256").digest(phrase.getBytes(StandardCharsets.UTF_8));
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return c;
	}
}
