/*
 * Start-up entry point: obtains and configures the runtime singleton, registers it with
 * Application, turns debug off, then starts it.
 */
package org.beltavex.wswf;

import org.beltavex.services.runtime.Application;
import org.beltavex.services.runtime.IRuntime;
import org.beltavex.services.runtime.lifecycle.LiftcycleException;

public class WSWFStart {

	public static void main(String[] args) {
		IRuntime runtime=WSWFRuntime.getWSRuntime();
		Application.setRuntime(runtime);
		Application.setDebug(false);
		try{
		runtime.start();
		}catch(LiftcycleException ex){
			ex.printStackTrace();
		}
	}
}
