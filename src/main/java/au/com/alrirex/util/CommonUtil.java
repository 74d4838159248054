package au.com.alrirex.util;

import android.util.Base64;
import android.widget.TextView;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * FormatUtil's helpers under the older name, plus the stored-value cipher and a few extras.
 *
 * Stand-in cipher: the app's own preference cipher and keys are not in the code. encryptNew and
 * decryptNew use AES-GCM with an app key, so a value that was not written by encryptNew (garbage,
 * another key, a truncated value) fails authentication and reads as null. decryptLegacy would read
 * values of the former suite, which is not in the code either, so it reads nothing (null).
 */
public class CommonUtil extends FormatUtil {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final int IV_LENGTH = 12;
	private static final SecureRandom random = new SecureRandom();

	private static SecretKeySpec key() throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest("net.tapgroom/pref".getBytes(UTF8));
		return new SecretKeySpec(digest, 0, 16, "AES");
	}

	/** Null stays null. */
	public static String encryptNew(String plain) {
		if (plain == null)
			return null;
		try {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
			byte[] body = cipher.doFinal(plain.getBytes(UTF8));
			byte[] out = new byte[IV_LENGTH + body.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(body, 0, out, IV_LENGTH, body.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			AppLog.logException(e);
			return null;
		}
	}

	/** Null for null or for anything encryptNew did not write. */
	public static String decryptNew(String encrypted) {
		if (isEmpty(encrypted))
			return null;
		try {
			byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
			if (in.length <= IV_LENGTH)
				return null;
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, in, 0, IV_LENGTH));
			return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), UTF8);
		} catch (Exception e) {
			return null;
		}
	}

	/** The former suite is not in the code, so no value reads through it. */
	public static String decryptLegacy(String encrypted) {
		return null;
	}

	public static String formatIsoDate(Date date) {
		return date == null ? "" : new DateFormatter("yyyy-MM-dd", Locale.US).format(date);
	}

	public static Integer parseViewInteger(TextView view) {
		return parseEditInteger(view);
	}

	public static String randomString(int length) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}
}
