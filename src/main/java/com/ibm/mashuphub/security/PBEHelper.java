package com.ibm.mashuphub.security;

import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.model.exception.HubException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Password based encryption of the secrets the hub stores (database passwords, feed passwords).
 * The secret of the hub is kept in the key file META-INF/key.jck of the application, made with
 * random content when it is first needed. The String forms take and give Base64 text; the forms
 * with a password of their own encrypt with that password instead of the key file (export files).
 */
public class PBEHelper {
	private static final Log log = LogFactory.getLog(PBEHelper.class);

	private static final int SALT = 16;
	private static final int IV = 16;
	private static final int ITERATIONS = 1000;

	private static char[] secret = null;

	/** Forgets the secret read from the key file; the next use reads it again. */
	public static synchronized void reinit() {
		secret = null;
	}

	private static synchronized char[] getSecret() throws HubException {
		if (secret == null) {
			File f = new File(ConfigFileHelper.getApplicationPath(), HubConstants.KEYSTORE_FILE);
			try {
				if (!f.exists()) {
					byte[] key = new byte[32];
					new SecureRandom().nextBytes(key);
					f.getParentFile().mkdirs();
					Files.write(f.toPath(), Base64.getEncoder().encode(key));
				}
				secret = new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).trim().toCharArray();
			} catch (Exception e) {
				log.error("Unable to read the key file " + f, e); //$NON-NLS-1$
				throw new HubException(e);
			}
		}
		return secret;
	}

	public static byte[] encrypt(byte[] data) throws HubException {
		return encrypt(data, getSecret());
	}

	public static byte[] decrypt(byte[] data) throws HubException {
		return decrypt(data, getSecret());
	}

	public static String encrypt(String text) throws HubException {
		return encrypt(text, new String(getSecret()));
	}

	public static String decrypt(String text) throws HubException {
		return decrypt(text, new String(getSecret()));
	}

	public static String encrypt(String text, String password) throws HubException {
		if (text == null)
			return null;
		return Base64.getEncoder().encodeToString(encrypt(text.getBytes(StandardCharsets.UTF_8), password.toCharArray()));
	}

	public static String decrypt(String text, String password) throws HubException {
		if (text == null)
			return null;
		try {
			return new String(decrypt(Base64.getDecoder().decode(text), password.toCharArray()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new HubException(e);
		}
	}

	/** salt, IV and the AES cipher text, in this order */
	private static byte[] encrypt(byte[] data, char[] password) throws HubException {
		try {
			SecureRandom random = new SecureRandom();
			byte[] salt = new byte[SALT];
			byte[] iv = new byte[IV];
			random.nextBytes(salt);
			random.nextBytes(iv);
			Cipher c = cipher(Cipher.ENCRYPT_MODE, password, salt, iv);
			byte[] body = c.doFinal(data);
			byte[] out = new byte[SALT + IV + body.length];
			System.arraycopy(salt, 0, out, 0, SALT);
			System.arraycopy(iv, 0, out, SALT, IV);
			System.arraycopy(body, 0, out, SALT + IV, body.length);
			return out;
		} catch (GeneralSecurityException e) {
			throw new HubException(e);
		}
	}

	private static byte[] decrypt(byte[] data, char[] password) throws HubException {
		if (data == null || data.length < SALT + IV)
			throw new HubException("Not an encrypted value"); //$NON-NLS-1$
		try {
			Cipher c = cipher(Cipher.DECRYPT_MODE, password, Arrays.copyOfRange(data, 0, SALT),
					Arrays.copyOfRange(data, SALT, SALT + IV));
			return c.doFinal(data, SALT + IV, data.length - SALT - IV);
		} catch (GeneralSecurityException e) {
			throw new HubException(e);
		}
	}

	private static Cipher cipher(int mode, char[] password, byte[] salt, byte[] iv) throws GeneralSecurityException {
		SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256"); //$NON-NLS-1$
		byte[] key = f.generateSecret(new PBEKeySpec(password, salt, ITERATIONS, 128)).getEncoded();
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding"); //$NON-NLS-1$
		c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv)); //$NON-NLS-1$
		return c;
	}
}
