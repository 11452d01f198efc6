package org.beltavex.services.workflow.context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.beltavex.metaset.Metaset;
import org.beltavex.metaset.QName;

/**
 * a deployed process: the .bpel and the .wsdl files of its meta-inf.
 */
public class WorkflowContext {

	private Metaset process;
	private List wsdls = new ArrayList();
	private String wsdl;
	private boolean deploy = true;

	public WorkflowContext(String metaInfDir) throws Exception {
		File[] files = new File(metaInfDir).listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().endsWith(".bpel"))
				process = Metaset.create(files[i].getPath());
			else if (files[i].getName().endsWith(".wsdl"))
				wsdls.add(Metaset.create(files[i].getPath()));
		}
		wsdl = new File(metaInfDir, getName() + ".wsdl").getPath();
	}

	public String getName() {
		return process.selector(".\\", "name");
	}

	/**
	 * @return the process, from which each instance takes a copy.
	 */
	public Metaset getProcess() {
		return process;
	}

	public Metaset getPartnerLinks() {
		return process.filter(".\\partnerLinks").car();
	}

	/**
	 * @return the WSDL that defines the portType of that role of the
	 *         partnerLinkType.
	 */
	public Metaset getWsdlOnPartnerLinkType(String partnerLinkType, String role) {
		String portType = null;
		for (int i = 0; i < wsdls.size() && portType == null; i++) {
			Metaset plt = ((Metaset) wsdls.get(i)).filter(".\\partnerLinkType", "name", partnerLinkType);
			if (plt != null)
				portType = new QName(plt.car().filter(".\\role", "name", role).car().selector(".\\portType",
						"name")).getName();
		}
		return find(".\\portType", portType);
	}

	/**
	 * @return the WSDL message of that messageType.
	 */
	public Metaset getMessage(String messageType) {
		String name = new QName(messageType).getName();
		Metaset wsdl = find(".\\message", name);
		return wsdl == null ? null : wsdl.filter(".\\message", "name", name).car();
	}

	private Metaset find(String path, String name) {
		for (int i = 0; i < wsdls.size(); i++) {
			Metaset wsdl = (Metaset) wsdls.get(i);
			if (wsdl.filter(path, "name", name) != null)
				return wsdl;
		}
		return null;
	}

	/**
	 * @return the path of the process's own WSDL.
	 */
	public String getWsdl() {
		return wsdl;
	}

	public boolean isDeploy() {
		return deploy;
	}

	public void setDeploy(boolean deploy) {
		this.deploy = deploy;
	}
}
