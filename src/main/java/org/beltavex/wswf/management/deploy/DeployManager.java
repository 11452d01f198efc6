package org.beltavex.wswf.management.deploy;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.logging.Logger;

import org.beltavex.services.locale.StringManager;
import org.beltavex.services.utils.FileUtil;
import org.beltavex.services.workflow.context.IWorkflowContextPool;
import org.beltavex.services.workflow.context.IWorkflowRuntimeContextPool;
import org.beltavex.services.workflow.context.WorkflowContext;
import org.beltavex.services.workflow.context.WorkflowRuntimeContext;
import org.beltavex.services.workflow.debug.Debug;
import org.beltavex.ws.management.deploy.Deployer;

/**
 * <p>
 * Title: 用户界面：部署程序运行类
 * </p>
 * <p>
 * Description: 部署程序运行类
 * </p>
 */
public class DeployManager {

	/**
	 * deploy path of dir
	 */
	public static final String DEPLOY_DIR = "org.beltavex.services.deployDir";

	/**
	 * working path of dir
	 */
	public static final String WORKING_DIR = "org.beltavex.services.workingDir";

	/**
	 * logger
	 */
	static Logger log = Logger.getLogger(DeployManager.class.getName());

	/**
	 * string manager
	 */
	static StringManager sm = StringManager
			.getManager("org.beltavex.services.locale");

	/**
	 * deploy bpels, where if the system in DEBUG mode, the context is different
	 * with NORMAL mode
	 */
	public static void deployBPEL() {
		log.info(sm.getString("org.beltavex.wswf.deploy.start"));
		if (Debug.isDebug()) {
			deploy_debug();
		} else {
			deploy_normal();
		}
		log.info(sm.getString("org.beltavex.wswf.deploy.finish"));
	}

	/**
	 * deploy bpels while not debuging system
	 */
	private static void deploy_normal() {
		// 过滤文件
		FileFilter filter = new FileFilter() {
			public boolean accept(File file) {
				String fn = file.getName();
				int len = fn.length();
				// A name of four characters or fewer, such as ".bar" alone, is rejected; the
				// extension test ignores case, so "x.BAR" passes.
				if (len > 4) {
					String ext = fn.substring(len - 4, len);
					return ext.equalsIgnoreCase(".bar");
				} else {
					return false;
				}
			}
		};
		// get the dir path from system properties
		String deployDir = System.getProperty(DEPLOY_DIR);
		String workingDir = System.getProperty(WORKING_DIR);
		File workingFiles = new File(workingDir);
		// remove file from working dir
		File workingBars[] = workingFiles.listFiles(filter);
		// Inflated bars in the working directory are directories named like the archive, such as
		// "a.bar", so they are removed recursively before the fresh inflate.
		for (int i = 0; workingBars != null && i < workingBars.length; i++) {
			File workingBar = new File(workingDir + File.separator
					+ workingBars[i].getName());
			deleteFile(workingBar);
		}
		// get management file info
		manageDeploy();
		// SystemInfo.wsar is handled before any bar is inflated.
		File deployFiles = new File(deployDir);
		File deployBars[] = deployFiles.listFiles(filter);
		for (int i = 0; i < deployBars.length; i++) {
			// obtain working dir path of origin file
			String barLoc = workingDir + File.separator;
			// deploy for file in deploy dir
			File workingFile = new File(barLoc, deployBars[i].getName());
			try {
				// An archive deploy/a.bar is inflated to working/a.bar/, and its context is read
				// from working/a.bar/meta-inf/.
				FileUtil.inflate(deployBars[i], barLoc
						+ deployBars[i].getName() + File.separator);
				// obtain path of meta-inf
				String directory = workingFile.getPath() + File.separator
						+ "meta-inf" + File.separator;
				WorkflowContext wContext = new WorkflowContext(directory);
				IWorkflowContextPool.INSTANCE.put(wContext);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			log.info(sm.getString("org.beltavex.wswf.deploy.process", deployBars[i]
					.getName()));
		}
	}

	/**
	 * deploy bpel while debuging system
	 */
	private static void deploy_debug() {
		try {
			WorkflowContext wContext = new WorkflowContext(Debug.getDebugPath());
			String name = wContext.getName();
			// Any context with the same name is removed first, so a debug redeploy replaces it.
			if (IWorkflowContextPool.INSTANCE.getWorkflowContext(name) != null) {
				IWorkflowContextPool.INSTANCE.remove(name);
			}
			IWorkflowContextPool.INSTANCE.put(wContext);
			// get management file info
			manageDeploy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * remove bpel file
	 * 
	 * @param bpelName
	 *            - bpel file name
	 * @return false = process instance of the bpel has not finished
	 */
	public static boolean anti_deploy(String bpelName) {
		// If a running instance uses this bpel, only the first match is marked undeployed, nothing
		// is deleted and false is returned.
		for (int i = 0; i < IWorkflowRuntimeContextPool.INSTANCE.size(); i++) {
			WorkflowRuntimeContext rc = (WorkflowRuntimeContext) IWorkflowRuntimeContextPool.INSTANCE
					.get(i);
			if (rc.getWc().getName().equals(bpelName)) {
				rc.getWc().setDeploy(false);
				return false;
			}
		}
		IWorkflowContextPool.INSTANCE.remove(bpelName);
		// remove bar in deploy dir.
		String deployDir = System.getProperty(DEPLOY_DIR);
		// The archive in the deploy directory is a single file; its inflated copy in the working
		// directory is a tree.
		File deploy = new File(deployDir + File.separator + bpelName + ".bar");
		deploy.delete();

		// remove deployed files from working dir.
		String workingDir = System.getProperty(WORKING_DIR);
		File working = new File(workingDir + File.separator + bpelName + ".bar");
		deleteFile(working);
		return true;
	}

	/**
	 * recursively delete file.
	 * 
	 * @param directory
	 *            directory that need remove.
	 */
	private static void deleteFile(File directory) {
		String[] s = directory.list();
		// list() is null when the path is missing or not a directory
		if (s != null) {
			for (int i = 0; i < s.length; i++) {
				File f = new File(directory.getPath() + File.separator + s[i]);
				// Children are deleted first so each directory is empty before its own delete.
				if (f.isDirectory()) {
					deleteFile(f);
				} else {
					f.delete();
				}
			}
		}
		// For a plain file or a missing path, this is the only delete; results are not checked.
		directory.delete();
	}

	/**
	 * obtain classloader of deploy manager
	 * 
	 * @return classloader of webservices
	 */
	private static ClassLoader getWebServicesClassLoader() {
		return DeployManager.class.getClassLoader();
	}

	/**
	 * SystemInfo.wsar file deploy manager.
	 */
	public static void manageDeploy() {
		// get the dir path from system properties
		String deployDir = System.getProperty(DEPLOY_DIR);
		File wsar = new File(deployDir + File.separator + "SystemInfo.wsar");
		// get the dir path from system properties
		String workingDir = System.getProperty(WORKING_DIR);
		ClassLoader loader = getWebServicesClassLoader();
		String wsarLoc = workingDir + File.separator + wsar.getName()
				+ File.separator;
		try {
			// An inflate failure is only printed; deploy still runs on whatever is in
			// working/SystemInfo.wsar/.
			FileUtil.inflate(wsar, wsarLoc);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			Deployer dp = new Deployer();
			dp.deploy(wsarLoc, loader);
			log.info(sm.getString("org.beltavex.wswf.deploy.management",
					"SystemInfo.wsar"));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

}
