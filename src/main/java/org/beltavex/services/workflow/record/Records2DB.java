/*
 * Writes workflow engine, instance and activity records to a database over JDBC, but only when
 * useDB() allows it. Each public entry point opens a connection from the Driver, DBaddress, DBUser
 * and DBPWD system properties, runs its statements and closes the connection again. The entry
 * points are synchronized because they share the static connection and statement fields. A
 * record's in-DB flag picks the statement: the first write inserts a row and sets the flag, and
 * later writes update only the finish time and status.
 */
package org.beltavex.services.workflow.record;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.List;

import org.beltavex.services.workflow.context.WorkflowRuntimeContext;
import org.beltavex.services.workflow.debug.Debug;

public class Records2DB {
	/**
	 * Set by connection() and closed by disconnection(); only reached from within the synchronized
	 * entry points.
	 */
	private static Connection conn;
	private static PreparedStatement statement;
	
	/**
	 * True only when debug mode is off and the UseDB property is exactly "true", which
	 * WSWFRuntime.config copies from the DataBase valid attribute.
	 */
	public static boolean useDB(){
		if(!Debug.isDebug()&&"true".equals(System.getProperty("UseDB")))
			return true;
		return false;
	}

	/**
	 * Adds one bpelengine row stamped with the current local time, formatted with milliseconds
	 * after a colon.
	 */
	public static synchronized void engine2DB() {
		// Short-circuit evaluation means no connection is attempted when useDB() is false.
		if(useDB()&&connection()){//debug=false
			String startTime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new GregorianCalendar().getTime());
			try {
				statement=conn.prepareStatement("insert into bpelengine (startTime) values(?)");
				statement.setString(1, startTime);
				statement.execute();
				statement.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// The exception is caught above, so the connection is closed even after a failed
			// insert.
			disconnection();
		}
	}

	public static synchronized void instance2DB(WorkflowRuntimeContext rc) {
		if(useDB()&&connection()){//debug=false
			try {
				instanceRecord2DB(rc);
				// Activity rows are keyed by the context's instance ID, written after the instance
				// row on the same connection.
				activityRecord2DB(rc.getActivityRecords(), rc.getInstanceID());
			} catch (SQLException e) {
				e.printStackTrace();
			}
			disconnection();
		}
	}

	private static void instanceRecord2DB(WorkflowRuntimeContext rc)
			throws SQLException {
		WorkflowInstanceRecord wir=rc.getWir();
		if(!wir.isInDB()){
			statement=conn.prepareStatement("insert into bpelinstance (InstanceID,Type,BeginTime,FinishTime,Status) values(?,?,?,?,?)");
			statement.setString(1, wir.getInstanceID());
			statement.setString(2, wir.getType());
			statement.setString(3, wir.getBeginTime());
			statement.setString(4, wir.getFinishTime());
			statement.setString(5, wir.getStatus());
			statement.execute();
			statement.close();
			// The flag is set only after execute succeeds, so a failed insert is retried as an
			// insert on the next call.
			wir.setInDB(true);
		}else{
			statement=conn.prepareStatement("update bpelinstance set FinishTime=?,Status=? where InstanceID=?");
			statement.setString(1, wir.getFinishTime());
			statement.setString(2, wir.getStatus());
			statement.setString(3, wir.getInstanceID());
			statement.execute();
			statement.close();
		}
	}

	private static void activityRecord2DB(List activityRecords, String InstanceID)
			throws SQLException {
		WorkflowActivityRecord war=null;
		for(int j=0;j<activityRecords.size();j++){
			war=(WorkflowActivityRecord)activityRecords.get(j);
			if(!war.isInDB()){
				statement=conn.prepareStatement("insert into bpelactivity (InstanceID,Name,Type,BeginTime,FinishTime,Status,TransactionID) values(?,?,?,?,?,?,?)");
				statement.setString(1, InstanceID);
				statement.setString(2, war.getName());
				statement.setString(3, war.getType());
				statement.setString(4, war.getBeginTime());
				statement.setString(5, war.getFinishTime());
				statement.setString(6, war.getStatus());
				statement.setString(7, war.getTransactionId());
				statement.execute();
				statement.close();
				war.setInDB(true);
			}else{
				// Rows are matched by instance ID and activity name, so activities sharing a name
				// in one instance update the same rows.
				statement=conn.prepareStatement("update bpelactivity set FinishTime=?,Status=? where InstanceID=? and Name=?");
				statement.setString(1, war.getFinishTime());
				statement.setString(2, war.getStatus());
				statement.setString(3, InstanceID);
				statement.setString(4, war.getName());
				statement.execute();
				statement.close();
			}
			// completed activities are no longer tracked
			if(war.getStatus().equals("completed")){
				// Removing shifts later elements left, and j-- makes the loop revisit this index:
				// for [a,b,c] with a completed, j goes 0 to -1 to 0 and b is processed next.
				activityRecords.remove(war);
				j--;
			}
		}
	}

	/**
	 * Loading the driver class by name registers it for DriverManager; a load failure is only
	 * printed and the connection is still attempted, so the result is true only if getConnection
	 * succeeds.
	 */
	private static boolean connection() {
		try {
			Class.forName(System.getProperty("Driver"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		String url=System.getProperty("DBaddress");
		String user=System.getProperty("DBUser");
		String password=System.getProperty("DBPWD");
		try {
			conn=DriverManager.getConnection(url, user, password);
			return true;
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		return false;
	}

	private static void disconnection() {
		try {
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
