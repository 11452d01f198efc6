/*
 * Runtime singleton of the workflow server: it reads conf/server.conf, then builds named
 * input/output object pool pairs, named thread pools and pool connectors, and starts and stops
 * them. getWSRuntime creates the instance lazily and calls config. config also copies the deploy
 * and work directories, the decider address and the database settings into system properties that
 * Records2DB reads. start launches thread pools, then connectors, then deploys and logs an engine
 * row. stop works on a separate thread: it waits until canStop reports idle pools, or until a poll
 * limit is reached, then stops connectors and shuts down the thread pools.
 */
package org.beltavex.wswf;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.beltavex.metaset.Metaset;
import org.beltavex.services.connector.IObjectPoolConnector;
import org.beltavex.services.locale.StringManager;
import org.beltavex.services.pool.IObjectPool;
import org.beltavex.services.runtime.IRuntime;
import org.beltavex.services.runtime.lifecycle.ALifecycle;
import org.beltavex.services.runtime.lifecycle.LiftcycleException;
import org.beltavex.services.thread.ThreadPool;
import org.beltavex.services.workflow.context.IWorkflowContextPool;
import org.beltavex.services.workflow.context.WorkflowContext;
import org.beltavex.services.workflow.record.Records2DB;
import org.beltavex.wswf.management.deploy.DeployManager;

public class WSWFRuntime extends ALifecycle implements IRuntime {

	static Logger log = Logger.getLogger(WSWFRuntime.class.getName());

	/**
	 * Supplies localized log messages by key.
	 */
	static StringManager sm = StringManager.getManager("org.beltavex.services.locale");
	/**
	 * private attribute about runtime status.
	 */
	private boolean isRunning = false;
	/**
	 * Assigned on the first getWSRuntime call and reused afterwards.
	 */
	private static WSWFRuntime instance = null;
	/**
	 * Pool name to ObjectPoolPair; filled by createObjectPool and read by getObjectPool and
	 * canStop.
	 */
	private Map pairs = new HashMap(7);
	/**
	 * Thread pools by configured name; a repeated name replaces the earlier pool.
	 */
	Map threadpools = new HashMap(5);
	/**
	 * Connectors in configuration order; start and stop walk them in this order.
	 */
	List connectors = new ArrayList(5);

	/**
	 * Two pools of the same class and maximum size per name, one for input and one for output.
	 */
	private class ObjectPoolPair {
		IObjectPool input;
		IObjectPool output;
	}

	/**
	 * The instance is assigned before config runs, so the getWSRuntime calls inside config return
	 * this same object instead of creating another.
	 */
	public static WSWFRuntime getWSRuntime() {
		if (instance == null) {
			instance = new WSWFRuntime();
			instance.config();
		}
		return instance;
	}

	/**
	 * A connector that fails to start is printed and skipped; the remaining connectors, deployment
	 * and the engine record still run.
	 */
	public void start() {
		Iterator iter = threadpools.values().iterator();
		while (iter.hasNext()) {
			ThreadPool element = (ThreadPool) iter.next();
			element.start();
		}
		Iterator iter2 = connectors.iterator();
		while (iter2.hasNext()) {
			IObjectPoolConnector element = (IObjectPoolConnector) iter2.next();
			try {
				element.start();
			} catch (LiftcycleException ex) {
				ex.printStackTrace();
			}	
		}
		DeployManager.deployBPEL();
		Records2DB.engine2DB();
		// Set only after every start step has run.
		isRunning=true;
		log.info(sm.getString("org.beltavex.wswf.started"));
		
	}

	/**
	 * Returns at once; the fixed delay, polling and shutdown all happen on a new thread.
	 */
	public void stop() {
		new Thread() {
			public void run() {
				log.info(sm.getString("org.beltavex.wswf.stop"));
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				/**
				 * wait at most 30 * 200 ms for pending work to finish.
				 */
				int MAX_COUNT = 30;
				int count = 0;
				// Exits when canStop is true or after 30 completed sleeps; interrupted sleeps do
				// not count, so without interrupts the wait is at most 3 s plus 30 × 200 ms, about
				// 9 s.
				while (!canStop() && count<MAX_COUNT) {
					try {
						Thread.sleep(200);
						count++;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Connectors are stopped before the thread pools are shut down; a connector stop
				// failure is printed and the loop continues.
				Iterator iter = connectors.iterator();
				while (iter.hasNext()) {
					IObjectPoolConnector element = (IObjectPoolConnector) iter
							.next();
				try {
					element.stop();
				} catch (LiftcycleException ex1) {
					ex1.printStackTrace();
				}	
				}
				Iterator iter2 = threadpools.values().iterator();
				while (iter2.hasNext()) {
					ThreadPool element = (ThreadPool) iter2.next();
					element.shutdown();
				}
				log.info(sm.getString("org.beltavex.wswf.stopped"));
			}
		}.start();
	}

	/**
	 * True only if every thread pool has zero busy threads and every input and output pool is
	 * empty; each pool is checked while holding that pool's own monitor.
	 */
	final boolean canStop() {
		Iterator iter2 = threadpools.values().iterator();
		while (iter2.hasNext()) {
			ThreadPool element = (ThreadPool) iter2.next();
			if (element.getCurrentThreadsBusy() != 0)
				return false;
		}
		Iterator iter = pairs.values().iterator();
		while (iter.hasNext()) {
			ObjectPoolPair element = (ObjectPoolPair) iter.next();
			synchronized (element.input) {
				if (!element.input.empty())
					return false;
			}
			synchronized (element.output) {
				if (!element.output.empty())
					return false;
			}
		}
		return true;
	}

	private void config() {
		log.info(sm.getString("org.beltavex.wswf.start"));
		log.info(sm.getString("org.beltavex.wswf.config.start"));
		// Builds the relative path conf, separator, server.conf.
		String config = new StringBuffer("conf").append(
				File.separator).append("server.conf").toString();
		String applicationDir = System.getProperty("user.dir");
		try {
			Metaset conf = Metaset.create(config);
			Metaset deploy = conf
					.filter(".\\Deployer\\DeploySpace");
			if (!deploy.isEmpty()) {
				String deployDir = deploy.car().getValue();
				if (deployDir != null) {
					File dep = null;
					// A value containing ':' or an absolute path is used as is; otherwise it is
					// resolved against user.dir, so "deploy" under /opt/app becomes
					// /opt/app/deploy.
					if (deployDir.indexOf(":") >= 0 || new File(deployDir).isAbsolute()) {
						dep = new File(deployDir);
					} else {
						dep = new File(new StringBuffer(String.valueOf(applicationDir))
								.append(File.separatorChar).append(deployDir)
								.toString());
					}
					// The deploy directory must already exist; unlike the work directory it is not
					// created, and the property is set only when it exists.
					if (dep.exists() && dep.isDirectory()) {
						System.setProperty("org.beltavex.services.deployDir", dep
								.getCanonicalPath());
						log.info(sm.getString("org.beltavex.wswf.config.deploy", dep
								.getCanonicalPath()));
					}
				}
			}
			Metaset working = conf
					.filter(".\\Deployer\\WorkSpace");
			if (!working.isEmpty()) {
				String workDir = working.car().getValue();
				if (workDir != null) {
					File work = null;
					if (workDir.indexOf(":") >= 0 || new File(workDir).isAbsolute()) {
						work = new File(workDir);
					} else {
						work = new File(new StringBuffer(String.valueOf(applicationDir))
								.append(File.separatorChar).append(workDir)
								.toString());
					}
					// Creates the work directory and any missing parents before checking it.
					work.mkdirs();
					if (work.exists() && work.isDirectory()) {
						System.setProperty("org.beltavex.services.workingDir", work
								.getCanonicalPath());
						log.info(sm.getString("org.beltavex.wswf.config.working",
								work.getCanonicalPath()));
					}
				}
			}
			// Pools, thread pools and connectors are built in that order, so a connector can
			// already find the pools and thread pools when it is constructed.
			Metaset pools = conf.filter(".\\objectpools\\objectpool");
			for (int i = 0; i < pools.getChilds().size(); i++) {
				Metaset pool = (Metaset) pools.getChilds().get(i);
				WSWFRuntime.getWSRuntime().createObjectPool(pool);
			}
			Metaset threadpools = conf.filter(".\\threadpools\\threadpool");
			for (int i = 0; i < threadpools.getChilds().size(); i++) {
				Metaset threadpool = (Metaset) threadpools.getChilds().get(i);
				WSWFRuntime.getWSRuntime().createThreadPool(threadpool);
			}
			Metaset connectors = conf.filter(".\\poolconnectors\\poolconnector");
			for (int i = 0; i < connectors.getChilds().size(); i++) {
				Metaset connector = (Metaset) connectors.getChilds().get(i);
				IObjectPoolConnector conn = WSWFRuntime.getWSRuntime()
						.createPoolConnector(connector);
				WSWFRuntime.getWSRuntime().putObjectPoolConnector(conn);
			}
			// log the configured protocols
			Metaset protocols = conf
					.filter(".\\poolconnectors\\poolconnector\\protocol");
			for (int i = 0; i < protocols.getChilds().size(); i++) {
				Metaset protocol = (Metaset) protocols.getChilds().get(i);
				Metaset sockets = protocol.filter(".\\socket");
				if(sockets!=null){
					String name = protocol.selector(".\\","name");
					String version = protocol.selector(".\\","version");
					// Logs the port and accept count of the first socket element only.
					String port = sockets.car().selector(".\\","port");
					String acceptCount = sockets.car().selector(".\\","acceptCount");
					log.info(sm.getString("org.beltavex.wswf.config.protocol",name+version,port,acceptCount));
				}
			}
			Metaset m_addr=conf.filter(".\\DeciderAddress");
			String add=m_addr.car().getValue();
			System.setProperty("DeciderAddress",add);
			// The valid attribute goes into UseDB unchanged; useDB() later compares it with
			// "true".
			String usedb=conf.selector(".\\DataBase", "valid");
			System.setProperty("UseDB",usedb);
			if(usedb.equals("true")){
				log.info(sm.getString("org.beltavex.wswf.config.valid.true"));
				Metaset m_driver=conf.filter(".\\DataBase\\Driver");
				String driver=m_driver.car().getValue();
				System.setProperty("Driver",driver);
				log.info(sm.getString("org.beltavex.wswf.config.database.driver",driver));
				Metaset m_dbaddr=conf.filter(".\\DataBase\\DBaddress");
				String dbadd=m_dbaddr.car().getValue();
				System.setProperty("DBaddress",dbadd);
				log.info(sm.getString("org.beltavex.wswf.config.database.address",dbadd));
				Metaset m_dbuser=conf.filter(".\\DataBase\\DBUser");
				String dbuser=m_dbuser.car().getValue();
				System.setProperty("DBUser",dbuser);
				log.info(sm.getString("org.beltavex.wswf.config.database.user",dbuser));
				Metaset m_dbpw=conf.filter(".\\DataBase\\DBPWD");
				String dbpw=m_dbpw.car().getValue();
				// A missing password still sets DBPWD, to an empty string, so getConnection
				// receives a non-null password.
				if(dbpw!=null)
					System.setProperty("DBPWD",dbpw);
				else
					System.setProperty("DBPWD","");
			}else
				log.info(sm.getString("org.beltavex.wswf.config.valid.false"));
		} catch (Exception e) {
			// Any failure skips the remaining configuration steps; properties and pools set before
			// it stay in place.
			e.printStackTrace();
		}
		log.info(sm.getString("org.beltavex.wswf.config.finish"));
	}

	/**
	 * The class must implement IObjectPool and be creatable through its no-argument constructor.
	 * It returns false when the class does not match or anything throws, for example a non-numeric
	 * size. A repeated name replaces the earlier pair.
	 */
	public boolean createObjectPool(Metaset config) {
		String name;
		Class clazz;
		name = config.selector(".\\", "name");
		try {
			int size = Integer.parseInt(config.selector(".\\", "size"));
			clazz = Class.forName(config.selector(".\\", "class"));
			if (IObjectPool.class.isAssignableFrom(clazz)) {
				ObjectPoolPair pair = new ObjectPoolPair();
				pair.input = (IObjectPool) clazz.newInstance();
				pair.input.setMaxSize(size);
				pair.output = (IObjectPool) clazz.newInstance();
				pair.output.setMaxSize(size);
				pairs.put(name, pair);
				return true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 0:input, 1:output.
	 * @param name
	 * @param mode
	 * @return
	 */
	public IObjectPool getObjectPool(String name, int mode) {
		// Mode 0 gives the input pool and mode 1 the output pool; any other mode, or an unknown
		// name, yields null.
		ObjectPoolPair pair = (ObjectPoolPair) pairs.get(name);
		if (pair != null) {
			switch (mode) {
			case 0:
				return pair.input;
			case 1:
				return pair.output;
			default:
				break;
			}
		}
		return null;
	}

	/**
	 * 
	 * @param config
	 * @return boolean -- true if creatation successfully.
	 */
	public boolean createThreadPool(Metaset config) {
		String name = config.selector(".\\", "name");
		
		// A missing or non-numeric value throws NumberFormatException here, uncaught, so true is
		// returned only when all three parse; in config that exception ends the remaining setup.
		int minSpareThread = Integer.parseInt(config.selector(".\\",
				"minSpareThread"));
		int maxSpareThread = Integer.parseInt(config.selector(".\\",
				"maxSpareThread"));
		int maxThread = Integer.parseInt(config.selector(".\\", "maxThread"));
		ThreadPool threadPool = new ThreadPool();
		threadPool.setName(name);
		threadPool.setMinSpareThreads(minSpareThread);
		threadPool.setMaxSpareThreads(maxSpareThread);
		threadPool.setMaxThreads(maxThread);
		threadpools.put(name, threadPool);
		return true;
	}

	public ThreadPool getThreadPool(String name) {
		return (ThreadPool) threadpools.get(name);
	}

	/**
	 * The class must implement IObjectPoolConnector and have a public constructor taking IRuntime,
	 * which receives this runtime before config is applied. It returns null on any failure.
	 */
	public IObjectPoolConnector createPoolConnector(Metaset config) {
		try {
			String cls = config.selector(".\\", "class");
			Class clazz = Class.forName(cls);
			if (IObjectPoolConnector.class
					.isAssignableFrom(clazz)) {
				Constructor cons = clazz
						.getConstructor(new Class[] { IRuntime.class });
				IObjectPoolConnector connector = (IObjectPoolConnector) cons
						.newInstance(this);
				connector.config(config);
				return connector;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public void putObjectPoolConnector(IObjectPoolConnector connector) {
		connectors.add(connector);
	}

	/**
	 * Linear search returning the first connector whose getName matches; name must be non-null
	 * because equals is called on it.
	 */
	public IObjectPoolConnector getObjectPoolConnector(String name) {
		Iterator iter = connectors.iterator();
		while (iter.hasNext()) {
			IObjectPoolConnector element = (IObjectPoolConnector) iter.next();
			if(name.equals(element.getName()))
				return element;
		}
		return null;
	}

	public String getWSDLLocation(String serviceName) {
		log.info(sm.getString("org.beltavex.wswf.recWSDL", serviceName));
		// Looks up the deployed workflow context by service name and returns its WSDL, or null
		// when no context is registered.
		WorkflowContext wc=IWorkflowContextPool.INSTANCE.getWorkflowContext(serviceName);
		if(wc!=null){
			log.info(sm.getString("org.beltavex.wswf.repWSDL", serviceName));
			return wc.getWsdl();
		}
		return null;
	}
}
