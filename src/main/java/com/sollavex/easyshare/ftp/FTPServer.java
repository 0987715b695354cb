/*
 * Starts and stops one Apache FtpServer held in a static field, listening on Const.FTP_PORT.
 * startFtpServer builds the listener and server and returns whether start succeeded.
 * closeFtpServer stops a server that is running.
 */
package com.sollavex.easyshare.ftp;

import java.io.File;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;

import com.sollavex.easyshare.util.Const;

public class FTPServer {

	/**
	 * Non-null only while a started server exists.
	 */
	private static FtpServer mFtpServer = null;

	/**
	 * Returns false when the server cannot start, for example when the port is taken.
	 */
	public static boolean startFtpServer() {
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory factory = new ListenerFactory();
		factory.setPort(Const.FTP_PORT);
		serverFactory.addListener("default", factory.createListener());
		
		mFtpServer = serverFactory.createServer();
		PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
		// A relative path, so it resolves against the process working directory.
		File userFile = new File("users.properties");
		userManagerFactory.setFile(userFile);
		
		serverFactory.setUserManager(userManagerFactory.createUserManager());
		try {
			mFtpServer.start();
		} catch (FtpException | RuntimeException e1) {
			// Clearing the field makes a later closeFtpServer skip stopping a server that never
			// started.
			mFtpServer = null;
			return false;
		}
		return true;
	}
	
	public static void closeFtpServer() {
		if (mFtpServer != null) {
			mFtpServer.stop();
			// Reset to null so a later start creates a fresh server.
			mFtpServer = null;
		}
	}
}
