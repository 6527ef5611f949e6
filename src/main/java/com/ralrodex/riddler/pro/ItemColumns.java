/*
 * Lists the items table columns used as the projection by RiddlerDao queries.
 */
package com.ralrodex.riddler.pro;

import android.provider.BaseColumns;

public interface ItemColumns extends BaseColumns
{
	String[] itemColumns = {_ID, "name", "uid", "pwd", "url", "notes", "salt", "created", "category"};
}
