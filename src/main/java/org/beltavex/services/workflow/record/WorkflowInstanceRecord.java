/*
 * a plain mutable record for one instance, with six properties; each is null or false until set,
 * and WorkflowRuntimeContext creates one per instance without setting any.
 */
package org.beltavex.services.workflow.record;

public class WorkflowInstanceRecord {

	/**
	 * separate from WorkflowRuntimeContext's UUID; it stays null unless a caller copies an id in.
	 */
	private String instanceID;
	private String type;
	private String status;
	private String beginTime;
	private String finishTime;
	private boolean inDB;

	public String getInstanceID() {
		return instanceID;
	}

	public void setInstanceID(String instanceID) {
		this.instanceID = instanceID;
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

	public boolean isInDB() {
		return inDB;
	}

	public void setInDB(boolean inDB) {
		this.inDB = inDB;
	}
}
