/*
 * Checks that Crypto round-trips text under each encryption scheme chosen through
 * RiddlerHelper.config. It also checks that the bundled Sha1PrngProvider reproduces fixed expected
 * outputs for seeds of several lengths.
 */
package com.ralrodex.riddler.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.security.SecureRandom;

import org.junit.Test;

public class CryptoTest extends RiddlerTestBase {

	@Test
	public void eachSchemeReadsBackUnderItsPasswordAndNotUnderAnother() throws Exception {
		choosePassword("secret1", "hint");
		// Each value is written to the config's osVersion before encrypting, and the same config
		// stays in place for both decryptions.
		for (int format : new int[] {27, 28, 30}) {
			RiddlerHelper.config.setOsVersion(format);
			String cipher = Crypto.encrypt("secret1", "pin 4711, a longer note");
			assertEquals("pin 4711, a longer note", Crypto.decrypt("secret1", cipher));
			// A wrong password may either throw or yield other text; both count as refusal, and
			// only getting the plaintext back fails the test.
			try {
				assertNotEquals("pin 4711, a longer note", Crypto.decrypt("secret2", cipher));
			} catch (Exception refused) {
			}
		}
	}

	private static String prng(String seed) throws Exception {
		// Seeding before the first nextBytes makes SHA1PRNG deterministic, so the 16 bytes, shown
		// as 32 hex characters by Crypto.toHex, depend only on the seed.
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG", new Sha1PrngProvider());
		random.setSeed(seed.getBytes("UTF-8"));
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return Crypto.toHex(bytes);
	}

	/** The first bytes that Android's own SHA1PRNG gave, for seeds that end the open block in each of its ways. */
	@Test
	public void sha1PrngGivesAndroidsOwnStream() throws Exception {
		// The seeds are 8, 5, 55 and 69 bytes of UTF-8. 55 is the longest message whose SHA-1
		// padding still fits one 64-byte block, and 69 spans two.
		assertEquals("8444739B26BD784EC216DA1C5566708B", prng("Lynx2016"));
		assertEquals("EA02720FEE4982EF365C9E99C22CCE23", prng("abcde"));
		assertEquals("AEADA2919BFB0F3A083380C323726F61", prng("this passphrase is exactly fifty-five bytes long, ok!!!"));
		assertEquals("67C777907A4E9A27EB24FDD4283B8A85", prng("a passphrase that is longer than sixty-four bytes, to span two blocks"));
	}
}
