/*
 * Sorts PasswordItems by ascending category number; Integer.compareTo avoids the overflow a
 * subtraction could give, and the constructor ignores its Context.
 */
package com.ralrodex.riddler.pro;

import android.content.Context;

import java.util.Comparator;

/**
 * Orders items by category index.
 */
public class CategoryComparator implements Comparator<PasswordItem> {

	public CategoryComparator(Context context) {
	}

	@Override
	public int compare(PasswordItem a, PasswordItem b) {
		return Integer.valueOf(a.getCategory()).compareTo(b.getCategory());
	}
}
