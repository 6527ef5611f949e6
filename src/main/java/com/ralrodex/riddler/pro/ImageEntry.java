/*
 * Pairs a bitmap with its name and a numeric id; only the name and image have getters.
 */
package com.ralrodex.riddler.pro;

import android.graphics.Bitmap;

public class ImageEntry
{	String name = "";
	Bitmap image;
	int id = 0;
	public ImageEntry(int id,String name,Bitmap image){
		this.id = id;
		this.name = name;
		this.image = image;
	}
	public String getName() {
		return name;
	}
	public Bitmap getImage() {
		return image;
	}
	
}
