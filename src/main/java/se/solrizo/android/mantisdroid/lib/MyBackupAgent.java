/*
 * Backs up and restores the app's default shared preferences through Android's backup service.
 * onCreate registers one SharedPreferencesBackupHelper under the key "myprefs", and
 * BackupAgentHelper then routes each backup and restore pass to it. The overridden methods only
 * pass through to the superclass.
 */
package se.solrizo.android.mantisdroid.lib;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

/**
 * Helper class for saving and restoring preferences to the user.
 * 
 */
public class MyBackupAgent extends BackupAgentHelper {
	private static final String PREFS = "_preferences";
	private static final String MY_PREFS_BACKUP_KEY = "myprefs";
	
	@Override
	public void onCreate() {
		// The file name is the package name plus "_preferences", the name Android uses for default
		// preferences; for example, "a.b" gives "a.b_preferences".
		SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, getApplicationContext().getPackageName() + PREFS);
		addHelper(MY_PREFS_BACKUP_KEY, helper);
	}
	
	@Override
	public void addHelper(String keyPrefix, BackupHelper helper) {
		super.addHelper(keyPrefix, helper);
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {
		super.onBackup(oldState, data, newState);
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {
		super.onRestore(data, appVersionCode, newState);
	}
}
