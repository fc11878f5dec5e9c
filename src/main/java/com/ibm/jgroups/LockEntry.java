package com.ibm.jgroups;

import java.util.concurrent.locks.Lock;

/**
 * LockEntry is LockManager's record of a held lock ID. It belongs to the thread that creates it,
 * which is the thread that has just obtained the JGroups lock.
 */

public class LockEntry {

	private String resource = null;
	private Lock lock = null;
	private String systemName = null;
	private long lockThreadId = 0;

	/**
	 * expirationTime and systemThreadID are taken as LockManager passes them; nothing reads them.
	 * @param resource the lock ID
	 * @param lock the JGroups lock held for the ID
	 * @param expirationTime
	 * @param systemName the node name
	 * @param systemThreadID
	 */
	public LockEntry(String resource, Lock lock, long expirationTime, String systemName, long systemThreadID) {
		this.resource = resource;
		this.lock = lock;
		this.systemName = systemName;
		this.lockThreadId = Thread.currentThread().getId();
	}

	public String getResource() {
		return resource;
	}

	public Lock getLock() {
		return lock;
	}

	public String getSystemName() {
		return systemName;
	}

	public long getLockThreadId() {
		return lockThreadId;
	}

	/**
	 * @return true only on the thread that created this entry
	 */
	public boolean matchesCurrentThreadID() {
		return lockThreadId == Thread.currentThread().getId();
	}
}
