package com.ibm.jgroups;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Properties;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.jgroups.View;
import org.jgroups.blocks.locking.LockService;
import org.jgroups.logging.LogFactory;
import org.jgroups.protocols.pbcast.GMS;
import org.jgroups.stack.ProtocolStack;

/**
 * Node is used to connect to a cluster using JGroups and set up the lock service.
 */

public class Node {

	public static final String CLUSTER_NAME = "cluster-devuser";

	private static final Object MUTEX_CONNECT = new Object();
	private static final Object MUTEX_NODE_NAME = new Object();

	private static String installDirectory = null;

	private static Properties props = null;
	protected static Logger log = null;
	
	protected static Logger jgroupsLog = null;
	protected static Logger listenerLog = null;
	protected static String name = null;

	public static JChannel lockChannel = null;
	
	private LockService lock_service = null;
	private NodeChannelAdapter adapter = null;
	
	private boolean isConnected = false;
	
    private static String propsNodeLogLevel = "WARN";
    private static String propsJGroupsLogLevel = "WARN";
    private static String propsListenerLogLevel = "INFO";
    
    private static boolean useLockListener = false;
    private static LockListener listener = null;

    /**
	 * @return the node name
	 */
	public static String getNodeName() {
		// Lookup order is the environment variable, then the system property, then
		// jgroups.nodeName from the properties file. The result can still be null, and then the
		// lookup runs again on the next call.
		if (name == null) {
			synchronized (MUTEX_NODE_NAME) {
				// check for environment variable first
				name = System.getenv("LOCK_ISSUE_NODE_NAME");
				if (name == null) {
					// no environment variable, check system property
					name = System.getProperty("LOCK_ISSUE_NODE_NAME");
					if (name == null) {
						// no system property, get properties from 
						// config/jgroups_lock_issue.properties
						if (props == null) {
							// Loading can call back into this method. The monitor is reentrant, so
							// the nested call does not block.
							loadProperties();
						}
						name = props.getProperty("jgroups.nodeName");
					}
				}
			}
		}
		return name;
	}
	
	/**
	 * @return connection status of node
	 */
	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * @return the installation directory 
	 */
	public static String getInstallDirectory() {
		// Only a non-null result is cached, so an unset directory is looked up again on each call.
		if (installDirectory == null) {
			// check for environment variable first
			installDirectory = System.getenv("LOCK_ISSUE_INSTALL_DIR");
			if (installDirectory == null) {
				// no environment variable, check system property
				installDirectory = System.getProperty("LOCK_ISSUE_INSTALL_DIR");
			}
		}
		return installDirectory;
	}
	
	/**
	 * @return configuration directory within the installation directory
	 */
	public static String getConfigDirectory() {
		return new StringBuilder()
			.append(getInstallDirectory())
			.append(File.separator)
			.append("config")
			.toString();
	}
	
	/**
	 * @return log directory within the installation directory
	 */
	public static String getLogsDirectory() {
		return new StringBuilder()
			.append(getInstallDirectory())
			.append(File.separator)
			.append("logs")
			.toString();
	}
	
	/**
	 * Static method to return loaded properties.
	 * @return props
	 */
	public static Properties getProperties() {
		return props;
	}
	
	/**
	 * This method is used to set up the Logger for this instance
	 * @param name
	 */
	public static void createLog (String name) {
		loadProperties();
		log = new Logger(getLogsDirectory(), name + "-" + getNodeName());
		log.setLogLevel(Logger.getLogLevel(propsNodeLogLevel));
		log.open();
	}
	
	/**
	 * Static method to return jgroupsLog, creating it on first use.
	 * @return the jgroupsLog
	 */
	public static Logger getJGroupsLog () {
		// Properties are loaded before the logger is built so that the configured level is used.
		// The level is read only when the logger is first created.
		loadProperties();
		if (jgroupsLog == null) {
	        jgroupsLog =  new Logger(getLogsDirectory(), "jgroups-" + getNodeName());
	        jgroupsLog.setLogLevel(Logger.getLogLevel(propsJGroupsLogLevel));
	        jgroupsLog.open();
		}
		return jgroupsLog;
	}
	
	/**
	 * Static method to return listenerLog
	 * @return the listenerLog
	 */
	public static Logger getListenerLog () {
		loadProperties();
		// Returns null while the lock listener is disabled.
		if (useLockListener && listenerLog == null) {
	        listenerLog =  new Logger(getLogsDirectory(), "listener-" + getNodeName());
	        listenerLog.setLogLevel(Logger.getLogLevel(propsListenerLogLevel));
	        listenerLog.open();
		}
		return listenerLog;
		
	}
	
	/**
	 * This method is used to close all open Loggers associated with this instance
	 */
	public static void  closeLog () {
		if (log != null) {
			log.close();
		}
		if (jgroupsLog != null) {
			jgroupsLog.close();
		}
		if (listenerLog != null) {
			listenerLog.close();
		}
	}
	
	/**
	 * Loads jgroups_lock_issue.properties from the configuration directory once
	 * and applies the log level and lock listener settings.
	 */
	private static void loadProperties() {
		// props is assigned before load so the getNodeName call below sees it as non-null and does
		// not start a second load. If the file cannot be read, props stays empty, the defaults are
		// kept, and the load is not tried again.
		if (props == null) {
		    String propsFile = new StringBuilder()
		    	.append(getConfigDirectory())
		    	.append(File.separator)
		    	.append("jgroups_lock_issue.properties")
		    	.toString();
	        
	        props = new Properties();
	        try (FileInputStream in = new FileInputStream(propsFile)) {
	            props.load (in);
	            
	            getNodeName();
	            
	            propsNodeLogLevel = props.getProperty("nodeLogLevel", "WARN");
	            propsJGroupsLogLevel = props.getProperty("jgroupsLogLevel", "WARN");
	            
	            String propsUseLockListener = props.getProperty("useLockListener", "NO");
	            // "YES" or "true" in any letter case turns the listener on. The listener log level
	            // is read only in that case.
	            if ("YES".equalsIgnoreCase(propsUseLockListener) || "true".equalsIgnoreCase(propsUseLockListener)) {
					useLockListener = true;
		            propsListenerLogLevel = props.getProperty("listenerLogLevel", "INFO");
				}

	            // LockManager gets the properties only when the file loaded without an
	            // IOException.
	            LockManager.setProperties(props);
      
	        } catch (IOException e) {
	            logException("getProperties: Caught IOException.", e);
	        }
		}
	}

	/**
	 * All log helpers drop their message until createLog has set log.
	 */
	protected static void log(String msg) {
		if (log != null) {
			log.log(name + ": " + msg);
		}
	}
	
	protected static void logInfo(String msg) {
		if (log != null) {
			log.logInfo(name + ": " + msg);
		}
	}
	
	protected static void logError(String msg) {
		if (log != null) {
			log.logError(name + ": " + msg);
		}
	}
	
	protected static void logWarn(String msg) {
		if (log != null) {
			log.logWarn(name + ": " + msg);
		}
	}

	protected static void logException(String msg, Exception e) {
		if (log != null) {
			log.logException(name + ": " + msg, e);
		}
	}
	
	protected static void logException(String msg, Throwable t) {
		if (log != null) {
			log.logException(name + ": " + msg, t);
		}
	}
	
	/**
	 * Write out the Lock Listener held locks
	 */
	protected static void logListenerHeldLocks () {
		if (listener != null) {
			listener.logHeldLocks();
		}
	}
		
	/**
	 * Read system properties and connect to clustering
	 */
	public void connect() {
		if (isConnected) {
			return;
		}
		// The monitor is static, so connects on different Node instances run one at a time.
		synchronized (MUTEX_CONNECT) {
			if (isConnected) {
				return;
			}
			logInfo("connect: BEGIN");
			
		    loadProperties();
			
	        Properties systemProps = System.getProperties();
			try {
				if (name == null) {
					getNodeName();
				}
				
				log("connect: node name " + name);
				
				// Joins the group "cluster-devuser_Lock".
				String lockGroupName = CLUSTER_NAME + "_Lock";
			    
			    // Set bind address property to the local host address
			    InetAddress bindAddress = InetAddress.getLocalHost();
			    
			    logInfo("connect: Current jgroups.bind_addr: " + systemProps.getProperty("jgroups.bind_addr"));
			    logInfo("connect: Setting jgroups.bind_addr to " + bindAddress.getHostAddress());
			    // Published as a system property and also set directly on the transport in
			    // createChannel.
			    systemProps.setProperty("jgroups.bind_addr", bindAddress.getHostAddress());
			    
				// By default no bind port is set (value "0", a random port is used).
				// In order to set a bind_port value, set jgroups.bindPort in the jgroups_lock_issue.properties
				// file.  This is only used to set bind_port values for the lock group channel.
				int bindPort = 0;
				try {
					// If the jgroups.bindPort setting is not in the properties, the value 0 is returned which keeps this inactive.
					bindPort = Integer.parseInt(getProperties().getProperty("jgroups.bindPort", "0"));
					// Values outside 0..65535, or text that is not a number, fall back to 0, which
					// is a random port. For example, "70000" gives 0.
					if ( bindPort < 0 || bindPort > 65535 ) {
						throw new NumberFormatException("connect: Specified bind port is out of range.");
					}
					if (bindPort > 0) {
						logInfo("connect: Found JGroups bind_port: " + bindPort);
					}
				} catch (NumberFormatException e) {
					logException("connect: Caught NumberFormatException for bindPort. Default to using a random port.", e);
					bindPort = 0;
				}
				
		        // Set before the channel is created so that the channel built below logs through
		        // the custom factory.
		        System.setProperty ("jgroups.logging.log_factory_class", "com.ibm.jgroups.JGroupsCustomLoggerFactory");
		        logInfo("Setting the CustomLogFactory instance.");
		        LogFactory.setCustomLogFactory(new JGroupsCustomLoggerFactory());
			    
			    logInfo("connect: Locating XML configuration files for system and locking protocols.");
			    
			    String lockProtocolStack = new StringBuilder()
			    	.append(getConfigDirectory())
			    	.append(File.separator)
			    	.append("jgroups_config_locking.xml")
			    	.toString();
			    
			    logInfo("connect: Loading locking protocol from configuration file: " + lockProtocolStack);
			    
			    lockChannel = createChannel(null, lockGroupName, lockProtocolStack, bindAddress, bindPort);
			    			   

			    // Create and add the channel adapter
			    logInfo("connect: Creating the channel adapter.");
			    adapter = new NodeChannelAdapter();
			    // The receiver is attached after connect, so the view current at connect time is
			    // logged here. Later views arrive through viewAccepted.
			    adapter.setClusterProperties(lockChannel.getView());
			    lockChannel.setReceiver(adapter);
			    
			    logInfo("connect: Creating the lock service using the lock channel for node " + lockChannel.getName());
			    lock_service = new LockService(lockChannel);
			    
			    if (useLockListener) {
				    log("connect: Adding LockListener");
				    // One listener is shared across connects and is added to each new LockService.
				    if (listener == null) {
				    	listener = new LockListener ();
				    	if (listenerLog == null) {
				    		listenerLog = getListenerLog();
				    	}
				    	listener.setLogger(listenerLog);
				    }
				    lock_service.addLockListener(listener);
			    }
			    
			    // We didn't get an exception, so we are connected.
			    LockManager.lockService = lock_service;
			    LockManager.lockChannel = lockChannel;
			    isConnected = true;
			    
			    log("connect: Connection established for node " + name + ", jgroups node name " + lockChannel.getName());
			} catch (Exception e1) {
				logException("connect: Caught Exception - communication problems setting up the cluster.", e1);
				// On failure the node is shut down and isConnected stays false.
				shutdown();
				// end processing
				return;
			} finally {
		        // These properties are removed on success and on failure, including after the
		        // return in the catch block.
		        systemProps.remove("jgroups.connection_url");
			    systemProps.remove("jgroups.connection_driver");
			    systemProps.remove("jgroups.connection_username");
			    systemProps.remove("jgroups.connection_password");
			    systemProps.remove("jgroups.insert_single_sql");
			}
		}
	}
	
	/**
	 * Creates a channel (only used for locking channel)
	 * @param memberName
	 * @param groupName
	 * @param protocolStack
	 * @param bindAddress
	 * @param bindPort
	 * @return the connected channel
	 * @throws Exception
	 */
	private static JChannel createChannel(String memberName, 
			final String groupName, final String protocolStack, InetAddress bindAddress, final int bindPort) throws Exception {

		if (protocolStack == null) {
		    throw new Exception("Missing protocol stack for group " + groupName);
		}
	    
	    StringBuilder msg = new StringBuilder(100);
	    msg.append("createChannel: ");
	    if (memberName != null) {
	    	msg.append("member ").append(memberName).append(", ");
	    }
	    msg.append("group ").append(groupName);
	    if (bindPort > 0) {
	    	msg.append(", bind_port ").append(bindPort);
	    }
	    logInfo(msg.toString());
		logInfo("createChannel: protocols " + protocolStack);

		// memberName is null for the lock channel, so JGroups chooses the member name.
		JChannel channel = new JChannel(protocolStack);
		
	    if (channel != null) {
			if (memberName != null) {
				channel.setName(memberName);
			}
			ProtocolStack ps = channel.getProtocolStack();
			// Address and port go on the transport before connect so the sockets bind with them.
			ps.getTransport().setBindAddress(bindAddress);
			ps.getTransport().setBindPort(bindPort);

			// Turn off Address logging
			GMS gmsProtocol = ps.findProtocol("GMS");
			// A stack without GMS keeps the default local-address printing.
			if (gmsProtocol != null) {
				gmsProtocol.setPrintLocalAddress (false);
			}

			long start_time = System.currentTimeMillis();
			logInfo("createChannel: Connecting to group " + groupName);
			try {
				channel.connect(groupName);
			} catch (Exception e) {
				// The channel is not handed back, so it is closed here
				channel.close();
				throw e;
			}

			logInfo("createChannel: Connection established, processing time: " 
					+ (System.currentTimeMillis() - start_time) + " ms.");
			
	    }
		return channel;
	}
	
	/**
	 * Shutdown this node
	 */
	public void shutdown() {
		try {
			logInfo("shutdown: BEGIN.");
			
			// Coordinator locks are logged before anything is released, so the log shows the state
			// before shutdown.
			if (LockManager.isCoordinator()) {
				log("shutdown: Logging Coordinator locks.");
				LockManager.logLocks("shutdown");
			}

			logInfo("shutdown: Unlock all locally owned locks.");
			// Local locks are released before the channel is closed so that the release can still
			// reach the cluster. The channel is closed last.
			LockManager.unlockAll ();

			if (lock_service != null) {
				logInfo("shutdown: Calling LockService unlockAll.");
				lock_service.unlockAll();
			}
			
			if (lockChannel != null) {
				logInfo("shutdown: Closing the locking channel.");
				lockChannel.close();
			}

			// An exception in any earlier step skips the rest and leaves isConnected unchanged.
			isConnected = false;
			
		} catch (Exception e) {
			logException("shutdown: Problem encountered disconnecting this node from the cluster.", e);
		}

	}
	
	/**
	 * This method sends a message on the lock channel to the message's destination.
	 * 
	 * @param msg
	 */
	public static void sendLockChannelMsg (Message msg) {
		// Does nothing before connect has set lockChannel. Send failures are logged and not
		// rethrown.
		if ( lockChannel != null ) {
			try {
				logInfo("sendLockChannelMsg: Sending message to " + msg.getDest());
				lockChannel.send(msg);
			} catch (Exception e) {
				logException("sendLockChannelMsg: Caught Exception sending message to member node.", e);
			}
		}
	}
	
	/**
	 * Receives notification when the processing nodes are changed.
	 *
	 */
	private static class NodeChannelAdapter extends ReceiverAdapter {

		public NodeChannelAdapter() {
			
		}
		
	    /** 
	     * Log the cluster members and view details
	     */ 
	    public void setClusterProperties (View groupView) {
	    	int processingNodeCnt = 0;
	    	// Members are counted by iterating the view. The coordinator is the first member.
	    	for (Address member : groupView.getMembers()) {
	    		processingNodeCnt++;
	    		logInfo("viewAccepted: Found processing node " + member.toString());
				}
			StringBuilder msg = new StringBuilder(1024);
			msg.append("viewAccepted: viewID=").append(groupView.getViewId().getId());
			msg.append(", Coordinator=").append(groupView.getCoord().toString());
			msg.append(", processingNodeCount=").append(processingNodeCnt);
	    	log(msg.toString());
	    }
	    	
	    /** 
	     * Log the new view of the cluster
	     */ 
	    public void viewAccepted(View new_view) { 
	    	logInfo("viewAccepted: BEGIN.");
	    	setClusterProperties (new_view);
	    } 

	    /** 
	     * Receive state changes
	     */ 
	    public void setState(InputStream input) throws Exception {
	    	// The stream is not read, so state transfer carries no data into this node.
	    	logInfo("setState has been called.");
	    }

	    /** 
	     * Return state information
	     */ 
	    public void getState(OutputStream output) throws Exception {
	    	// Nothing is written, so the state this node provides is empty.
	    	logInfo("getState has been called.");
	    }
	    
	    /** 
	     * A member is suspected; only logged
	     */ 
	    public void suspect(Address mbr) {
	    	logInfo("suspect has been called for node " + mbr.toString());
	    }
	    
	    /** 
	     * Called when the cluster blocks; only logged
	     */ 
	    public void block() {
	    	logInfo("block has been called.");
	    }
	    
	    /** 
	     * Called when the cluster unblocks; only logged
	     */ 
	    public void unblock() {
	    	logInfo("unblock has been called.");
	    }
	    
	    /** 
	     * Process messages received by a channel/member
	     */ 
	    public void receive(Message msg) {

	    	Object obj = msg.getObject();
	    	// Only the String payload "logLocks" has an effect. Every other message is ignored.
	    	if (obj instanceof String) {
	    		// log locks by calling the LockManager
	    		if ("logLocks".equals(obj)) {
	    			log("receive: Checking locks...");
					LockManager.logLocks("NodeChannelAdapter.receive");
				}
	    	}

	    }
	}

}
