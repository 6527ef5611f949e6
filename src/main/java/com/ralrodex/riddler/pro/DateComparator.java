/*
 * Sorts PasswordItems by their created value; the constructor ignores its Context.
 */
package com.ralrodex.riddler.pro;

import android.content.Context;

import java.util.Comparator;

/**
 * Orders items by their created time, newest first.
 */
public class DateComparator implements Comparator<PasswordItem> {

	public DateComparator(Context context) {
	}

	@Override
	public int compare(PasswordItem a, PasswordItem b) {
		// b is compared with a, which reverses the order: created 200 sorts before created 100.
		return Integer.valueOf(b.getCreated()).compareTo(a.getCreated());
	}
}
