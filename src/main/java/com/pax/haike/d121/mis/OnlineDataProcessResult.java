/*
 * Holds the outcome of online card processing: the returned field 55 data, an integer result and
 * the script result bytes.
 */
package com.pax.haike.d121.mis;

public class OnlineDataProcessResult {

	private byte[] iccData; // 55域数据
	/**
	 * An unset result reads as 0; this class gives no meaning to any value.
	 */
	private int result; // 处理结果
	private byte[] resultScript; // 脚本处理结果

	public byte[] getIccData() {
		return iccData;
	}

	public int getResult() {
		return result;
	}

	public byte[] getResultScript() {
		return resultScript;
	}

	public void setIccData(byte[] iccData) {
		this.iccData = iccData;
	}

	/**
	 * 
	 * @param result
	 *            处理结果
	 */
	public void setResult(int result) {
		this.result = result;
	}

	/**
	 * 
	 * @param resultScript
	 *            脚本处理结果
	 */
	public void setResultScript(byte[] resultScript) {
		this.resultScript = resultScript;
	}

}
