/*
 * Maps one row of the settings table to fields and back: loadFromCursor fills the fields from the
 * cursor's current row, and toContentValues builds column values from them, both over the same
 * seven columns. Fields start at -1 or the empty string, so an object that is never loaded keeps
 * those values. Every getter and setter reads or writes its field directly, with no checks.
 */
package com.ralrodex.riddler.pro;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Settings row. Nothing here is encrypted, so pwd and salt are read and written exactly as stored.
 * password never comes from or goes to the row; only callers set it.
 */
public class Settings {

    /**
     * -1 until loadFromCursor or setId gives it a row id.
     */
    int id = -1;
    String pwd = "";
    String pwdHint = "";
    String salt = "";
    /**
     * created and osVersion, like id, stay -1 until they are loaded or set.
     */
    int created = -1;
    String appVersion = "";
    String password = "";
    int osVersion = -1;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The cursor must already sit on the row to read, and this method does not move it; a column
     * name the cursor lacks gets index -1 from getColumnIndex.
     */
    public void loadFromCursor(Cursor cur) {

        // Reads the same seven columns that toContentValues writes, which leaves password
        // unchanged.
        setId(cur.getInt(cur.getColumnIndex("_id")));
        setCreated(cur.getInt(cur.getColumnIndex("created")));
        setAppVersion(cur.getString(cur.getColumnIndex("app_version")));
        setSalt(cur.getString(cur.getColumnIndex("salt")));
        setPwd(cur.getString(cur.getColumnIndex("pwd")));
        setPwdHint(cur.getString(cur.getColumnIndex("pwd_hint")));
        setOsVersion(cur.getInt(cur.getColumnIndex("os_version")));

    }

    public void setPwdHint(String pwdHint) {
        this.pwdHint = pwdHint;
    }

    public String getPwdHint() {
        return pwdHint;
    }

    public void setCreated(int created) {
        this.created = created;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getPwd() {
        return pwd;
    }

    public void setOsVersion(int osVersion) {
        this.osVersion = osVersion;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {

        return password;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public String getSalt() {
        return salt;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public int getCreated() {
        return created;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public int getOsVersion() {
        return osVersion;
    }

    public ContentValues toContentValues() {

        // A new ContentValues is built on each call, and its keys match the column names that
        // loadFromCursor reads, so a loaded object written back keeps every stored value.
        ContentValues values = new ContentValues();
        // _id is written too, so an item whose id was never set writes -1.
        values.put("_id", getId());
        values.put("created", getCreated());
        values.put("app_version", getAppVersion());
        values.put("salt", getSalt());
        values.put("pwd", getPwd());
        values.put("pwd_hint", getPwdHint());
        values.put("os_version", getOsVersion());

        return values;
    }

    @Override
    public String toString() {

        // The output includes both the stored pwd and the in-memory password.
        return "Settings{" + "id=" + id + ", pwd='" + pwd + '\'' + ", pwdhint='" + pwdHint + '\'' + ", salt='" + salt + '\''
                + ", created=" + created + ", app_version='" + appVersion + '\'' + ", password='" + password + '\''
                + ", os_version=" + osVersion + '}';
    }

}
