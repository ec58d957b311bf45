/*
 * Restarts the web service by writing a small shell script and launching it as a separate process.
 * The constructor decides once whether a restart is possible, based on the systemd unit file, the
 * Jetty home location and the OS. restart() then rewrites the script and runs it. With systemd the
 * script restarts the systemd service; otherwise it calls pdfreactorwebservice in the bin
 * directory beside Jetty home. Either way the script first sleeps five seconds. The script
 * directory is deleted at construction and recreated on every write.
 */
package com.dallator.pdfreactor.webservice.management.control;

import com.dallator.pdfreactor.util.Toolkit;
import com.dallator.pdfreactor.webservice.clients.WebserviceUtils;
import com.dallator.pdfreactor.webservice.ServiceContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RestartManager {
	
	private static final String SCRIPT_DIR_NAME = "tmpscripts";
	
	private final boolean systemdInstalled;
	private final boolean restartable;
	private final String restartScriptPath;
	private final String jettyHome;
	/**
	 * Each RestartManager owns one TaskManager2, returned as is by getTaskManager.
	 */
	private final TaskManager2 taskManager = new TaskManager2();
	
	public RestartManager() {
		// Only whether the unit file exists is checked; any exception while checking leaves
		// systemd detection false.
		boolean tmpSystemd = false;
		try {
			File systemdDir = new File("/usr/lib/systemd/system/pdfreactor.service");
			tmpSystemd = systemdDir.exists();
		} catch (Exception ignore) { }
		systemdInstalled = tmpSystemd;
		jettyHome = findJettyHome();
		if (jettyHome != null) {
			String tmpScriptDir = getScriptDir();
			// Deletes any leftover script directory before the trial write below.
			cleanScriptDir();
			restartScriptPath = tmpScriptDir + File.separator + "restart.sh";
			// Off Linux this getter returns null, so restartable ends up false even though
			// restartScriptPath is set.
			if (getRestartScriptPath() != null) {
				boolean tmpRestartable = false;
				if (Toolkit.isLinux()) {
					try {
						// The trial write shows that the directory and file can be created, and
						// the directory is deleted again right after. Any failure simply leaves
						// the manager non-restartable.
						writeRestartScript();
						cleanScriptDir();
						tmpRestartable = true;
					} catch (Exception ignore) {}
				}
				restartable = tmpRestartable;
			} else {
				restartable = false;
			}
		} else {
			restartScriptPath = null;
			restartable = false;
		}
	}
	
	public boolean isRestartable() {
		return restartable;
	}
	
	public void restart() {
		if (Toolkit.isLinux()) {
			try {
				writeRestartScript();
				// writeScript starts chmod without waiting for it, and this pause comes before the
				// script is executed. Write failures are ignored and the command is still
				// attempted.
				Thread.sleep(200);
			} catch (Exception ignore) {}
		}
		runRestartCommand();
	}
	
	public TaskManager2 getTaskManager() {
		return taskManager;
	}
	
	private String buildCommand() {
		String cmd = null;
		// Example: with Jetty home /opt/pr/jetty the command is
		// /opt/pr/jetty/tmpscripts/restart.sh /opt/pr/jetty/../bin. With systemd the script takes
		// no argument. Off Linux the path, and so the command, is null.
		if (Toolkit.isLinux() && !systemdInstalled) {
			// the script expects the bin directory as its first argument
			cmd = getRestartScriptPath() + " " + jettyHome + File.separator + ".." + File.separator + "bin";
		} else {
			cmd = getRestartScriptPath();
		}
		return cmd;
	}
	
	private void writeRestartScript() throws Exception {
		File restartScript = null;
		StringBuilder restartScriptSb = new StringBuilder();
		if (Toolkit.isLinux() || Toolkit.isMac()) {
			restartScript = new File(restartScriptPath);
		} else if (Toolkit.isWindows()) {
		}

		if (Toolkit.isLinux()) {
			restartScriptSb.append("#!/bin/sh\n");
			// The script waits five seconds, then starts the restart in the background with its
			// output discarded.
			restartScriptSb.append("sleep 5;\n");
			if (systemdInstalled) {
				restartScriptSb.append("systemctl restart pdfreactor.service &>/dev/null &\n");
			} else {
				restartScriptSb.append("$1/pdfreactorwebservice restart &>/dev/null &");
			}
		} else if (Toolkit.isWindows()) {
		}
		
		// Nothing is written when the platform chose no file or no script text.
		if (restartScript != null && restartScriptSb.length() > 0) {
			writeScript(restartScript, restartScriptSb.toString());
		}
	}
	
	private String getRestartScriptPath() {
		if (Toolkit.isMac() || 
			Toolkit.isWindows() || 
		   !Toolkit.isLinux()){
			return null;
		} else {
			return restartScriptPath;
		}
	}
	
	private String findJettyHome() {
		String home = System.getProperty("jetty.home");
		if (home == null) {
			home = System.getenv("JETTY_HOME");
		}
		return home;
	}
	
	private String getScriptDir() {
		return jettyHome + File.separator + SCRIPT_DIR_NAME;
	}
	
	private void runRestartCommand() {
		String command = buildCommand();
		
		// The command is null on every non-Linux platform, so there restart does nothing.
		if (command == null) {
			return;
		}
		
		try {
			if (Toolkit.isLinux() || Toolkit.isMac()) {
				Runtime.getRuntime().exec(command + " &");
			} else if (Toolkit.isWindows() || Toolkit.isMac()) {
			} else {
				Runtime.getRuntime().exec(command);
			}
		} catch (IOException exception) {
			// Launch failures are printed only in debug mode; restart() itself never throws them.
			if (ServiceContext.getConfiguration().isDebug()) {
				exception.printStackTrace();
			}
		}
	}
	
	private void cleanScriptDir() {
		try {
			// Any IOException from the recursive delete is swallowed.
			WebserviceUtils.deleteRecursively(new File(getScriptDir()));
		} catch (IOException e) {}
	}
	
	private void writeScript(File destinationFile, String content) throws Exception {
		OutputStream out = null;
		try {
			File dir = new File(getScriptDir());
			// cleanScriptDir may have removed the directory, so it is recreated before every
			// write.
			dir.mkdirs();
			out = new FileOutputStream(destinationFile);
			// Written in the platform default charset; chmod 700 then makes the script executable
			// for its owner only.
			out.write(content.getBytes());
			out.close();
			if (Toolkit.isMac() || Toolkit.isLinux()) {
				Runtime.getRuntime().exec("chmod 700 " + destinationFile.getAbsolutePath());
			}
		} finally {
			if (out != null) {
				out.close();
			}
		}
	} 

}
