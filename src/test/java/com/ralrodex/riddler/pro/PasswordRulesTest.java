/*
 * Checks that RiddlerHelper.hashPassword gives the same result for the same password and salt, and
 * a different one when either the salt or the password changes.
 */
package com.ralrodex.riddler.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class PasswordRulesTest extends RiddlerTestBase {

	@Test
	public void theHashDependsOnTheSalt() throws Exception {
		assertEquals(RiddlerHelper.hashPassword("secret1", "a1b"), RiddlerHelper.hashPassword("secret1", "a1b"));
		assertNotEquals(RiddlerHelper.hashPassword("secret1", "a1b"), RiddlerHelper.hashPassword("secret1", "a1c"));
		assertNotEquals(RiddlerHelper.hashPassword("secret1", "a1b"), RiddlerHelper.hashPassword("secret2", "a1b"));
	}
}
