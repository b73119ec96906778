/*
 * Checks that BindDeviceManager maps a reader code to its bind screen intent and its type string,
 * and maps a type string to its display name.
 */
package com.lk.td.pay.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.lk.td.pay.swing.BindPOSActivity;
import com.lk.td.pay.swing.mofang.BindMFBluetoothDeviceActivity;
import com.lk.td.pay.zxb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A reader's code leads to its bind screen and type name. */
@RunWith(RobolectricTestRunner.class)
public class BindDeviceManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void bindScreenOfTheReaderChosenByIndex() {
		// Code 10 maps to type MF02. The intent targets the MF bind screen and carries the same
		// code as the "type" extra; the default of -1 would show a missing extra.
		Intent intent = BindDeviceManager.createBindIntent(app, 10);
		assertEquals("MF02", BindDeviceManager.getDeviceType(app, 10));
		assertEquals(BindMFBluetoothDeviceActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(10, intent.getIntExtra("type", -1));
		// BB02 has no Bluetooth binding of its own: it is bound by serial number
		assertEquals(BindPOSActivity.class.getName(), BindDeviceManager.createBindIntent(app, 1).getComponent().getClassName());
	}


	@Test
	public void typeNameOfACode() {
		// Lowercase "mf02" still finds the MF name, while an unknown type comes back unchanged.
		assertEquals(app.getString(R.string.pos_mofang_bluetooth), BindDeviceManager.getDeviceTypeName(app, "mf02"));
		assertEquals("XX09", BindDeviceManager.getDeviceTypeName(app, "XX09"));
	}
}
