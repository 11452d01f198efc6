/*
 * Shutdown entry point: asks whatever runtime Application holds to stop, printing any lifecycle
 * exception.
 */
package org.beltavex.wswf;

import org.beltavex.services.runtime.Application;
import org.beltavex.services.runtime.IRuntime;
import org.beltavex.services.runtime.lifecycle.LiftcycleException;

public class WSWFStop {

	public static void main(String[] args) {
		IRuntime runtime=Application.getRuntime();
		try{
			runtime.stop();
		}catch(LiftcycleException ex){
			ex.printStackTrace();
		}
	}

}
