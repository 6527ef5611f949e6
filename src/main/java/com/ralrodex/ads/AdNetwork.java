/*
 * Holds a network tag and priority, along with the static list of tags that AdManager accepts into
 * its random-pick lists.
 */
package com.ralrodex.ads;

public class AdNetwork {
	
	private String tag = "na";
	private int priority = 1;
	
	public static boolean isAllowed(String tag) {
		for(int k=0;k<allowedTags.length;k++) {
			if(tag.equals(allowedTags[k])) {
				return true;
			}
		}
		return false;
	}
	
	public AdNetwork(String tag, int priority) {
		super();
		this.tag = tag;
		this.priority = priority;
	}

	public static String[] allowedTags = { "admob", "amazon","ralrodex"};

	public String getTag() {
		return tag;
	}

	@Override
	public String toString() {
		return "AdNetwork [tag=" + tag+ ", priority=" + priority + "]";
	}
}
