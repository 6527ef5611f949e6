/*
 * Lists the settings table columns used as the projection by RiddlerDao.loadSettings.
 */
package com.ralrodex.riddler.pro;

import android.provider.BaseColumns;

public interface SettingsColumns extends BaseColumns
{
	String[] settingsColumns = {_ID, "pwd", "pwd_hint", "salt", "created", "app_version", "os_version"};
}
