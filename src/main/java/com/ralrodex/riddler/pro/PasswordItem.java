/*
 * Models one stored credential and converts it to and from database rows. Text fields are
 * encrypted on the way out and decrypted on the way in. Each encrypt or decrypt call keys Crypto
 * with the configured password joined to this item's salt, so the salt must be set before any text
 * field is converted. Numeric fields and the salt itself pass through unencrypted.
 */
package com.ralrodex.riddler.pro;

import android.content.ContentValues;
import android.database.Cursor;

public class PasswordItem {

	/**
	 * Stays -1 until set from a cursor or by setId; toContentValues never writes it.
	 */
	int id = -1;
	String name = "";
	String uid = "";
	String pwd = "";
	String url = "";
	String notes = "";
	String salt = "";
	int created = -1;
	int category = -1;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void loadFromCursor(Cursor cur) throws Exception{

	// The salt is loaded before the text columns because decrypt reads it through getSalt;
	// reversing the order would decrypt with the previous salt.
	setId(cur.getInt(cur.getColumnIndex("_id")));
	setSalt(cur.getString(cur.getColumnIndex("salt")));
	setName(decrypt(cur.getString(cur.getColumnIndex("name"))));
	setUid(decrypt(cur.getString(cur.getColumnIndex("uid"))));
	setPwd(decrypt(cur.getString(cur.getColumnIndex("pwd"))));
	setUrl(decrypt(cur.getString(cur.getColumnIndex("url"))));
	setNotes(decrypt(cur.getString(cur.getColumnIndex("notes"))));
	setCreated(cur.getInt(cur.getColumnIndex("created")));
	setCategory(cur.getInt(cur.getColumnIndex("category")));
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUid() {
		return uid;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getPwd() {
		return pwd;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getNotes() {
		return notes;
	}

	public void setSalt(String salt) {
		this.salt = salt;
	}

	public String getSalt() {
		return salt;
	}

	/**
	 * The key is the configured password with the salt appended, so password P and salt S give key
	 * PS; any exception from Crypto propagates to the caller.
	 */
	public String decrypt(String s) throws Exception {
		return Crypto.decrypt(RiddlerHelper.config.getPassword() + getSalt(), s);

	}

	public int getCreated() {
		return created;
	}

	public String encrypt(String s) throws Exception {
		return Crypto.encrypt(RiddlerHelper.config.getPassword() + getSalt(), s);
	}

	public void setCreated(int created) {
		this.created = created;
	}

	public int getCategory() {
		return category;
	}

	public ContentValues toContentValues() throws Exception{
		
		ContentValues values = new ContentValues();
		values.put("name",encrypt(getName()));
		values.put("uid",encrypt(getUid()));
		values.put("pwd",encrypt(getPwd()));
		values.put("url",encrypt(getUrl()));
		values.put("notes",encrypt(getNotes()));
		// The salt stays in clear so loadFromCursor can read it before decrypting the other
		// columns.
		values.put("salt",getSalt());
		values.put("created",getCreated());
		values.put("category",getCategory());
		
		return values;
	}
	
	
	@Override
	public String toString() {
		return "Item [id=" + id + ", name=" + name + ", uid=" + uid + ", pwd="
				+ pwd + ", url=" + url + ", notes=" + notes + ", salt=" + salt
				+ ", created=" + created + ", category=" + category + "]";
	}

	
}
