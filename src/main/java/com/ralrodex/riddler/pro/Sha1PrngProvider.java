package com.ralrodex.riddler.pro;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * Serves SecureRandom "SHA1PRNG" for Crypto.deriveAesKey: seeded before its first use, it gives
 * the same byte stream for the same seed.
 */
public class Sha1PrngProvider extends Provider {

	public Sha1PrngProvider() {
		super("Sha1PrngProvider", 1.0, "SHA1PRNG");
		put("SecureRandom.SHA1PRNG", Sha1Prng.class.getName());
	}

	/**
	 * The state is SHA-1(seed), or SHA-1(state, seed) for a later seed. Each output block is
	 * SHA-1(state); the state then moves on to SHA-1(state, block).
	 */
	public static class Sha1Prng extends SecureRandomSpi {
		private byte[] state = null;
		private byte[] block = new byte[0];
		private int used = 0;

		@Override
		protected void engineSetSeed(byte[] seed) {
			state = sha1(state == null ? new byte[0] : state, seed);
		}

		@Override
		protected void engineNextBytes(byte[] bytes) {
			for (int i = 0; i < bytes.length; i++) {
				if (used == block.length) {
					block = sha1(state, new byte[0]);
					state = sha1(state, block);
					used = 0;
				}
				bytes[i] = block[used++];
			}
		}

		@Override
		protected byte[] engineGenerateSeed(int numBytes) {
			return new SecureRandom().generateSeed(numBytes);
		}

		private static byte[] sha1(byte[] a, byte[] b) {
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				md.update(a);
				md.update(b);
				return md.digest();
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
