package com.ibm.jgroups;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jgroups.blocks.locking.LockNotification;
import org.jgroups.util.Owner;

/**
 * LockListener logs the lock notifications of the LockService and keeps the locks held now.
 * Node shares one listener with every LockService of the JVM, so JGroups' threads call it at once.
 */

public class LockListener implements LockNotification {

	private Logger logger = null;

	// Lock name to its owner, for each lock held now
	private Map<String, Owner> heldLocks = new ConcurrentHashMap<String, Owner>();

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Write out the locks held now
	 */
	public void logHeldLocks() {
		logger.log("logHeldLocks: Held locks " + heldLocks);
	}

	public void lockCreated(String name) {
		logger.logInfo("lockCreated: " + name);
	}

	public void lockDeleted(String name) {
		logger.logInfo("lockDeleted: " + name);
	}

	public void lockRevoked(String name, Owner current_owner) {
		heldLocks.remove(name, current_owner);
		logger.logInfo("lockRevoked: " + name + ", owner " + current_owner);
	}

	public void locked(String name, Owner owner) {
		heldLocks.put(name, owner);
		logger.logInfo("locked: " + name + ", owner " + owner);
	}

	public void unlocked(String name, Owner owner) {
		// Only this owner's entry goes: the next owner's locked can come first.
		heldLocks.remove(name, owner);
		logger.logInfo("unlocked: " + name + ", owner " + owner);
	}

	public void awaiting(String name, Owner owner) {
		logger.logInfo("awaiting: " + name + ", owner " + owner);
	}

	public void awaited(String name, Owner owner) {
		logger.logInfo("awaited: " + name + ", owner " + owner);
	}
}
