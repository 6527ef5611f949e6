package com.ralrodex.riddler.pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.Test;

public class CryptoTest extends RiddlerTestBase {

	@Test
	public void eachSchemeReadsBackUnderItsPasswordAndNotUnderAnother() throws Exception {
		choosePassword("secret1", "hint");
		for (int format : new int[] {27, 28, 30}) {
			RiddlerHelper.config.setOsVersion(format);
			String cipher = Crypto.encrypt("secret1", "pin 4711, a longer note");
			assertEquals("pin 4711, a longer note", Crypto.decrypt("secret1", cipher));
			try {
				assertNotEquals("pin 4711, a longer note", Crypto.decrypt("secret2", cipher));
			} catch (Exception refused) {
			}
		}
	}

	private static byte[] prng(String seed) throws Exception {
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG", new Sha1PrngProvider());
		random.setSeed(seed.getBytes());
		byte[] bytes = new byte[48];
		random.nextBytes(bytes);
		return bytes;
	}

	@Test
	public void sha1PrngGivesTheSameBytesForTheSameSeedOnly() throws Exception {
		assertArrayEquals(prng("secret1"), prng("secret1"));
		assertFalse(Arrays.equals(prng("secret1"), prng("secret2")));
	}
}
