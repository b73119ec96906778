package com.pax.commonlib.comm;

import android.bluetooth.BluetoothDevice;

import com.pax.commonlib.log.AppDebug;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Invokes hidden BluetoothDevice bonding methods via reflection.
 */
class BluetoothBondHelper {

	/**
	 * Invoke cancelBondProcess on the device
	 * @param btCls device class
	 * @param btDevice target device
	 * @return result of the invoked method
	 * @throws IllegalAccessException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 */
	public static boolean cancelBondProcess(Class<?> btCls, BluetoothDevice btDevice) 
			throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// getMethod finds public methods only, inherited ones included, and an absent name raises
		// NoSuchMethodException. An exception thrown by the device method reaches the caller
		// wrapped in InvocationTargetException.
		Method createBondMethod = btCls.getMethod("cancelBondProcess");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	/**
	 * Invoke cancelPairingUserInput on the device
	 * @param btCls device class
	 * @param btDevice target device
	 * @return result of the invoked method
	 * @throws IllegalAccessException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 */
	public static boolean cancelPairingUserInput(Class<?> btCls, BluetoothDevice btDevice) 
			throws IllegalAccessException,  NoSuchMethodException, InvocationTargetException{
		Method creBondMethod = btCls.getMethod("cancelPairingUserInput");
		Boolean returnValue = (Boolean) creBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	/**
	 * Invoke createBond on the device
	 * @param btCls device class
	 * @param btDevice target device
	 * @return result of the invoked method
	 * @throws IllegalAccessException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 */
	public static boolean createBond(Class<?> btCls, BluetoothDevice btDevice) 
			throws IllegalAccessException, NoSuchMethodException, InvocationTargetException  {
		Method createBondMethod = btCls.getMethod("createBond");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	/**
	 * Invoke removeBond on the device
	 * @param btCls device class
	 * @param btDevice target device
	 * @return result of the invoked method
	 * @throws IllegalAccessException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 */
	public static boolean removeBond(Class<?> btCls, BluetoothDevice btDevice) 
			throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		Method removeBondMethod = btCls.getMethod("removeBond");
		Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	/**
	 * Invoke setPin on the device; errors are only printed
	 * @param btCls device class
	 * @param objBluetoothDevice target device
	 * @param str PIN
	 * @return always true
	 */
	public static boolean setPin(Class<?> btCls, BluetoothDevice objBluetoothDevice, String str) {

		try {
			// getDeclaredMethod, unlike getMethod in the other helpers, sees only methods declared
			// on btCls itself. btCls must therefore be the class that declares setPin(byte[]), not
			// a subclass of it.
			Method removeBondMethod = btCls.getDeclaredMethod("setPin", new Class[] { byte[].class });
			// The PIN is encoded with the platform default charset. A null PIN throws inside the
			// try and lands in the generic catch.
			Boolean returnValue = (Boolean) removeBondMethod.invoke(objBluetoothDevice,
					new Object[] { str.getBytes() });
			AppDebug.d("setPinMethod", "setPinMethod returns: " + returnValue);
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Every failure is only printed, so this true says nothing about whether the PIN was set.
		return true;
	}
}
