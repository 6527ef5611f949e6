/*
 * Registers a provider whose only service is SHA1PRNG, made by the nested Sha1Prng engine. Seed
 * bytes are packed into 64-byte SHA-1 blocks as they arrive. The first request for bytes fixes,
 * once, where the counter and the length go. Each 20-byte output block then comes from one or two
 * more compressions of the shared state. The seed must be complete before the first nextBytes,
 * because the layout and length are set only on that call.
 */
package com.ralrodex.riddler.pro;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.util.Arrays;

/**
 * Serves SecureRandom "SHA1PRNG" for Crypto.deriveAesKey with the byte stream that Android's own
 * SHA1PRNG (the "Crypto" provider, below Android 7) gave for a seed set before the first bytes,
 * so that the keys of data written on such a device come out the same.
 */
public class Sha1PrngProvider extends Provider {

	public Sha1PrngProvider() {
		super("Sha1PrngProvider", 1.0, "SHA1PRNG");
		// SecureRandom builds the engine from this class name by reflection, so Sha1Prng has to
		// stay a public static class with a no-argument constructor.
		put("SecureRandom.SHA1PRNG", Sha1Prng.class.getName());
	}

	/**
	 * The seed runs through SHA-1's block handling: each full 64-byte block is hashed into the
	 * state. Each 20-byte output block is the state after hashing, on top of the one before, the
	 * seed's open block with an 8-byte counter, the end mark 0x80 and the bit length of seed and
	 * counter; past 48 open bytes the length goes into a second block. Android put the counter a
	 * word or more past the seed's end, and the words between keep what an earlier block or hash
	 * left there: both are kept as they were, or the keys would differ.
	 */
	public static class Sha1Prng extends SecureRandomSpi {
		/**
		 * SHA-1's initial values; the state is never reset, so each output block rests on
		 * everything hashed before it.
		 */
		private final int[] state = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0};
		/**
		 * the seed's open block as 16 big-endian words, then SHA-1's message schedule, which is
		 * expanded in place: the counter may run on into it, and reads what the last hash left there
		 */
		private final int[] words = new int[80];
		/**
		 * Only entries 0, 1, 14 and 15 are ever written; the rest stay 0 as padding.
		 */
		private final int[] second = new int[16];
		private int openBytes = 0;
		/**
		 * Counts all seed bytes given, hashed or not; the length field counts them plus the 8
		 * counter bytes.
		 */
		private long seedLength = 0;
		private long counter = 0;
		/** the word where the counter starts; -1 until the first bytes are asked for */
		private int counterWord = -1;
		private final byte[] block = new byte[20];
		/**
		 * Starts full, so the first request makes a block; bytes left over from one call are
		 * served first on the next call.
		 */
		private int used = block.length;

		@Override
		protected void engineSetSeed(byte[] seed) {
			for (byte b : seed) {
				int shift = 24 - 8 * (openBytes & 3);
				int value = (b & 0xFF) << shift;
				// A word's first byte replaces the whole word, and the next three bytes are OR-ed
				// in: e.g. bytes 0x11, 0x22 give 0x11220000.
				words[openBytes >> 2] = shift == 24 ? value : words[openBytes >> 2] | value;
				if (++openBytes == 64) {
					hashBlock(state, words);
					openBytes = 0;
				}
			}
			seedLength += seed.length;
		}

		@Override
		protected void engineNextBytes(byte[] bytes) {
			if (counterWord < 0) {
				// E.g. 20 open bytes fill words 0..4 and give (20+7)>>2 = 6, which leaves word 5
				// as it was; 3 open bytes give 2.
				counterWord = openBytes == 0 ? 0 : (openBytes + 7) >> 2;
				// Zeros the words after the counter's three, up to word 17: words 9..17 for
				// counterWord 6.
				for (int i = counterWord + 3; i < 18; i++) {
					words[i] = 0;
				}
				// E.g. a 20-byte seed gives 20*8+64 = 224.
				long bits = seedLength * 8 + 64;
				int[] last = openBytes < 48 ? words : second;
				last[14] = (int) (bits >>> 32);
				last[15] = (int) bits;
			}
			for (int i = 0; i < bytes.length; i++) {
				if (used == block.length) {
					nextBlock();
				}
				bytes[i] = block[used++];
			}
		}

		private void nextBlock() {
			// The counter starts at the same byte offset in counterWord as the seed ends in its
			// own word. For example, 3 open bytes give skip 24, which puts the counter's top byte
			// in the low byte of counterWord.
			int skip = 8 * (openBytes & 3);
			if (skip == 0) {
				words[counterWord] = (int) (counter >>> 32);
			} else {
				words[counterWord] |= (int) (counter >>> (32 + skip));
			}
			words[counterWord + 1] = (int) (counter >>> skip);
			// Holds the counter's low bytes, then the 0x80 end byte; with skip 0 this word is just
			// 0x80000000.
			words[counterWord + 2] = (int) (counter << (32 - skip)) | (0x80000000 >>> skip);
			// Past 48 open bytes the counter runs into words 16 and 17, which the hash below
			// overwrites with its schedule, so they are copied out first.
			if (openBytes > 48) {
				second[0] = words[16];
				second[1] = words[17];
			}
			hashBlock(state, words);
			if (openBytes > 48) {
				// The open block is put back after the second hash, because the seed and gap words
				// are needed again for the next counter value.
				int[] open = Arrays.copyOf(words, 16);
				System.arraycopy(second, 0, words, 0, 16);
				hashBlock(state, words);
				System.arraycopy(open, 0, words, 0, 16);
			}
			counter++;
			for (int i = 0; i < block.length; i++) {
				block[i] = (byte) (state[i >> 2] >>> (24 - 8 * (i & 3)));
			}
			used = 0;
		}

		@Override
		protected byte[] engineGenerateSeed(int numBytes) {
			return new SecureRandom().generateSeed(numBytes);
		}

		/** SHA-1's compression of the block in w[0..15] into the state; w[16..79] take its schedule */
		private static void hashBlock(int[] h, int[] w) {
			for (int t = 16; t < 80; t++) {
				w[t] = Integer.rotateLeft(w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16], 1);
			}
			int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
			for (int t = 0; t < 80; t++) {
				int f;
				if (t < 20) {
					f = ((b & c) | (~b & d)) + 0x5A827999;
				} else if (t < 40) {
					f = (b ^ c ^ d) + 0x6ED9EBA1;
				} else if (t < 60) {
					f = ((b & c) | (b & d) | (c & d)) + 0x8F1BBCDC;
				} else {
					f = (b ^ c ^ d) + 0xCA62C1D6;
				}
				// f already holds the round constant, and the int sums wrap modulo 2^32 as SHA-1
				// needs.
				int next = Integer.rotateLeft(a, 5) + f + e + w[t];
				e = d;
				d = c;
				c = Integer.rotateLeft(b, 30);
				b = a;
				a = next;
			}
			h[0] += a;
			h[1] += b;
			h[2] += c;
			h[3] += d;
			h[4] += e;
		}
	}
}
