/*
 * Stores and reads the settings screen's four choices through SharedPreferences, with one read and
 * one write method per choice. When nothing has been written, reads default to false or item 0. A
 * fresh install therefore uses built-in storage, no mirroring, no reverse line and the first
 * record time.
 */
package com.tallator.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The choices made in SetActivity. Each preference is kept in its own file named after its key.
 */
public class SwitchConfig {

	private Context context;

	public SwitchConfig(Context context) {
		this.context = context;
	}

	public boolean readSdcardChoose() {
		return getPreferences("SdcardChoose").getBoolean("SdcardChoose", false);
	}

	public void writeSdcardChoose(boolean state) {
		// commit writes synchronously, so a read straight after it already sees the new value, as
		// in MainActivity's next onCreate or the tests.
		getPreferences("SdcardChoose").edit().putBoolean("SdcardChoose", state).commit();
	}

	public boolean readTurnLeftRight() {
		return getPreferences("TurnLeftRight").getBoolean("TurnLeftRight", false);
	}

	public void writeTurnLeftRight(boolean state) {
		getPreferences("TurnLeftRight").edit().putBoolean("TurnLeftRight", state).commit();
	}

	public boolean readReverseLine() {
		return getPreferences("ReverseLine").getBoolean("ReverseLine", false);
	}

	public void writeReverseLine(boolean state) {
		getPreferences("ReverseLine").edit().putBoolean("ReverseLine", state).commit();
	}

	public int readRecordTimeItem() {
		return getPreferences("RecordTimeItem").getInt("RecordTimeItem", 0);
	}

	public void writeRecordTimeItem(int item) {
		getPreferences("RecordTimeItem").edit().putInt("RecordTimeItem", item).commit();
	}

	private SharedPreferences getPreferences(String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
}
