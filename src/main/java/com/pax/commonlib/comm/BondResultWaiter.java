package com.pax.commonlib.comm;

import android.bluetooth.BluetoothDevice;

/**
 * To wait for the result of bth bonding. The bond request would probably return at once, 
 * but the bond result does not come until system pop up dialogs END.
 * 
 */
class BondResultWaiter {
	private boolean resultKnown = false;

	/**
	 * Make the waiting thread get waked up.
	 */
	public synchronized void setResultKnown() {
		resultKnown = true;
		notifyAll();
	}
	/**
	 * Reset the bond result
	 */
	public synchronized void setResultUnKnown() {
		resultKnown = false;
	}

	/**
	 * Block until the bond result comes.
	 * @param timeout timeout in milliseconds
	 * @param gotBtDevice device being bonded
	 * @throws InterruptedException 
	 */
	public synchronized void waitForResult(int timeout, BluetoothDevice gotBtDevice) throws InterruptedException {
		long timeEnd = System.currentTimeMillis() + timeout;
		// This returns at once if resultKnown is still true from an earlier bond, so call
		// setResultUnKnown before each request.
		while (!resultKnown) {
			wait(1000);//sometimes, bond result maybe won't come, so we need check bond state otherwise than wait
			//if find bond state becomes to BOND_BONDED, treat this as result-known.
			if (gotBtDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
				resultKnown = true;
				break;
			}
			
			if (System.currentTimeMillis() >= timeEnd) {
				// A timeout also marks the result known, so callers cannot tell it apart from a
				// real result.
				resultKnown = true;
				break;
			} 
		}
	}	
}
