/*
 * Serializable holder for an audit result: status, auditor, numeric audit code and comment. Each
 * has a plain getter and setter with no checks, and auditCode reads 0 until it is set.
 */
package com.lk.td.pay.beans;

import java.io.Serializable;

public class AuditStatusBean implements Serializable {
	private String status;
	private String auditor;
	private int auditCode;
	private String comment;

	public String getStatus() {
		return status;
	}

	public void setAuditCode(int auditCode) {
		this.auditCode = auditCode;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getAuditor() {
		return auditor;
	}

	public void setAuditor(String auditor) {
		this.auditor = auditor;
	}

	public int getAuditCode() {
		return auditCode;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getComment() {
		return comment;
	}
}
