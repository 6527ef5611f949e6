/*
 * Sorts PasswordItems by name with case ignored, so "bank" and "Bank" compare equal; the
 * constructor ignores its Context.
 */
package com.ralrodex.riddler.pro;

import android.content.Context;

import java.util.Comparator;

/**
 * Orders items by name, ignoring case.
 */
public class TitleComparator implements Comparator<PasswordItem> {

	public TitleComparator(Context context) {
	}

	@Override
	public int compare(PasswordItem a, PasswordItem b) {
		return a.getName().compareToIgnoreCase(b.getName());
	}
}
