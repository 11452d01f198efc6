/*
 * Stand-in for the deployer of the web-services container that WSWF is
 * deployed beside; that container is not part of this project. It reads the
 * descriptor of an unpacked archive and logs the services that it declares.
 */
package org.beltavex.ws.management.deploy;

import java.io.File;
import java.util.logging.Logger;

import org.beltavex.metaset.Metaset;

public class Deployer {

	static Logger log = Logger.getLogger(Deployer.class.getName());

	/**
	 * @param dir the unpacked archive, holding meta-inf/services.conf.
	 */
	public void deploy(String dir, ClassLoader loader) throws Exception {
		Metaset services = Metaset.create(new File(dir, "meta-inf" + File.separator + "services.conf").getPath())
				.filter(".\\service");
		if (services == null)
			throw new Exception("no service in " + dir);
		for (int i = 0; i < services.getChilds().size(); i++) {
			Metaset service = (Metaset) services.getChilds().get(i);
			log.info("service " + service.selector(".\\", "name") + " deployed");
		}
	}
}
