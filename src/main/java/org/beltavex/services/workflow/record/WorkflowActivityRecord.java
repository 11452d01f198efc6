/*
 * a plain mutable record for one activity of an instance, with seven properties; each is null or
 * false until its setter is called, and nothing here checks or converts the values.
 */
package org.beltavex.services.workflow.record;

public class WorkflowActivityRecord {

	private String name;
	private String type;
	private String status;
	/**
	 * times are kept as strings, so their format is whatever the caller sets.
	 */
	private String beginTime;
	private String finishTime;
	private String transactionId;
	/**
	 * starts false and changes only through setInDB.
	 */
	private boolean inDB;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	public String getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(String finishTime) {
		this.finishTime = finishTime;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public boolean isInDB() {
		return inDB;
	}

	public void setInDB(boolean inDB) {
		this.inDB = inDB;
	}
}
