/*
 * Stand-in for the service wrapper that runs WSWF as a system service: it
 * calls WSWFStart.main, and WSWFStop.main in the same JVM when "stop" is
 * typed, as a service manager would.
 */
package wrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.beltavex.wswf.WSWFStart;
import org.beltavex.wswf.WSWFStop;

public class ServiceWrapper {

	public static void main(String[] args) throws Exception {
		WSWFStart.main(args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop"))
			;
		if (line != null)
			WSWFStop.main(args);
	}
}
