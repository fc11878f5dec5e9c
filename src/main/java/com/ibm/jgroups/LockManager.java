package com.ibm.jgroups;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.View;
import org.jgroups.blocks.locking.LockService;

/**
 * This class provides lock request and release methods for cluster nodes.
 * Cluster-wide locks are obtained from a JGroups {@link LockService} and are
 * tracked per thread in a local map.
 */
public class LockManager {

    // Default lock attempts
    private static int DEFAULT_MAX_LOCK_ATTEMPTS = 5;

    // Default wait period in ms that acquiring threads will wait while trying
    // to acquire the JGroups lock per attempt. Default is 6 minutes = 360000 ms
    private static long DEFAULT_WAIT_PERIOD = 360000;

    // Default time in ms that the thread will hold the lock before timing out.
    // Default is 20 minutes = 1200000 ms
    private static long DEFAULT_TIMEOUT = 1200000;

    /**
     * Method to set the timeout and wait period properties. Invalid values are
     * reset to their defaults; a null properties object leaves the current
     * values unchanged. Method is not synchronized. If it is called
     * concurrently, values could be messed up.
     * 
     * @param props
     *            The properties object from where to get the properties.
     */
    public static void setProperties(Properties props) {

	String value = null;

	// A null props leaves all three values unchanged. A non-null props that lacks a key does not:
	// the fallbacks below differ from the field initializers. For example, the wait period becomes
	// 120 * 60 * 1000 = 7200000 ms instead of 360000 ms, and max attempts becomes 1 instead of 5.
	if (props != null) {

	    // One try covers all three parses, so a bad value stops parsing at that point. Fields
	    // parsed earlier keep their new values; the failing field and any later ones keep their
	    // previous values.
	    try {

		value = props.getProperty("lockManager.defaultWaitPeriod",
			String.valueOf(120 * 60 * 1000));
		DEFAULT_WAIT_PERIOD = Long.valueOf(value);
		// Zero and negative values are rejected. Values from 1 to 59999 ms are kept, and only an
		// info message is logged.
		if (DEFAULT_WAIT_PERIOD <= 0) {
		    Node
			    .logError(("[LockManager] checkDefaultTimeouts: Illegal value for default wait period: "
				    + DEFAULT_WAIT_PERIOD + " ms. Resetting to default value of 7200000 ms."));
		    DEFAULT_WAIT_PERIOD = 120 * 60 * 1000;
		} else if (DEFAULT_WAIT_PERIOD < 60000) {
		    Node
			    .logInfo(("[LockManager] checkDefaultTimeouts: Specified default wait period "
				    + DEFAULT_WAIT_PERIOD + " ms is less than one minute. This low value "
				    + "will likely trigger timeout conditions under heavy load."));
		}

		value = props.getProperty("lockManager.defaultTimeout", String
			.valueOf(5 * 60 * 1000));
		DEFAULT_TIMEOUT = Long.valueOf(value);
		// -1 passes this check and is kept. 0 and anything below -1 are reset to 300000 ms (5 * 60
		// * 1000).
		if (DEFAULT_TIMEOUT < -1 || DEFAULT_TIMEOUT == 0) {
		    Node
			    .logError(("[LockManager] checkDefaultTimeouts: Illegal value for default lock timeout: "
				    + DEFAULT_TIMEOUT + " ms. Resetting to default value of 300000 ms."));
		    DEFAULT_TIMEOUT = 5 * 60 * 1000;
		} else if (DEFAULT_TIMEOUT < 60000) {
		    Node.logInfo(("[LockManager] checkDefaultTimeouts: Specified default timeout "
			    + DEFAULT_TIMEOUT + " ms is less than one minute. This low value "
			    + "will likely trigger timeout conditions under heavy load."));
		}

		value = props.getProperty("lockManager.maxLockAttempts", String
			.valueOf(1));
		DEFAULT_MAX_LOCK_ATTEMPTS = Integer.valueOf(value);
		// Attempts must be at least 1; with 0 the retry loop in doLock would never call tryLock
		// and would always return false.
		if (DEFAULT_MAX_LOCK_ATTEMPTS <= 0) {
		    Node
			    .logError(("[LockManager] checkDefaultTimeouts: Illegal value for default max lock attempts: "
				    + DEFAULT_MAX_LOCK_ATTEMPTS + ". Resetting to default value of 1"));
		    DEFAULT_MAX_LOCK_ATTEMPTS = 1;
		}

	    } catch (NumberFormatException nfe) {
		Node.logException(
			("[LockManager] checkDefaultTimeouts: Caught NumberFormatException for "
				+ "value " + value), nfe);
	    }

	}

    }

    /**
     * Get the prefix for logging lock messages, including lockID, source node
     * and requesting thread ID
     * 
     * @return A logging prefix for details about a lock request
     */
    private static String getLoggingPrefix(String method, String lockID) {
	return getLoggingPrefix(method, lockID, null, 0);
    }

    /**
     * Get the prefix for logging lock messages, including lockID, source node
     * and requesting thread ID
     * 
     * @return A logging prefix for details about a lock request
     */
    private static String getLoggingPrefix(String method, String lockID,
	    String systemName) {
	return getLoggingPrefix(method, lockID, systemName, 0);
    }

    /**
     * Get the prefix for logging lock messages, including lockID, source node
     * and requesting thread ID
     * 
     * @return A logging prefix for details about a lock request
     */
    private static String getLoggingPrefix(String method, String lockID,
	    String systemName, long systemThreadID) {

	StringBuilder msg = new StringBuilder(512);

	msg.append("[LockManager] ");

	msg.append(method).append(":");

	if (lockID != null) {
	    msg.append(" lockID ").append(lockID);
	}

	if (systemName != null) {
	    msg.append(" requested from node [").append(systemName).append("]");
	    // The thread ID is appended only together with a node name, and only when it is positive.
	    // For example, "doLock", "A", "n1" and 7 give "[LockManager] doLock: lockID A requested
	    // from node [n1]-[ThreadID-7]: ".
	    if (systemThreadID > 0) {
		msg.append("-[ThreadID-").append(systemThreadID).append("]");
	    }
	}

	msg.append(": ");

	return msg.toString();

    }

    // **************************************************************************************
    // LOCKING METHODS
    // **************************************************************************************

    /** Map of the locks currently held by this manager */
    private static ConcurrentHashMap<String, LockEntry> localLocks = new ConcurrentHashMap<String, LockEntry>(
	    128);

    // Reference to lock channel
    protected static JChannel lockChannel = null;

    // Reference to lock service
    protected static LockService lockService = null;

    /**
     * Request a cluster-wide lock on a globally identifiable ID string, using
     * the default timeout and wait period.
     * 
     * @param lockID
     *            The globally identifiable ID for the lock that the node will
     *            request
     * @return True if the lock was acquired, false if not.
     */
    public static boolean lock(String lockID, String user,
	    boolean local) {

	boolean isLocked = false;

	// Any Exception from doLock becomes a false return, including an InterruptedException from
	// tryLock, whose interrupt flag is set again. Errors are not caught here and propagate to the
	// caller.
	try {
	    // The default fields are read at call time, so a later setProperties affects subsequent
	    // calls.
	    isLocked = doLock(lockID, DEFAULT_TIMEOUT, DEFAULT_WAIT_PERIOD);
	} catch (Exception e) {
	    Node.logException(getLoggingPrefix("lock", lockID)
		    + "Failed to acquire a lock.", e);
	    isLocked = false;
	    if (e instanceof InterruptedException) {
		Thread.currentThread().interrupt();
	    }
	}

	return isLocked;
    }

    /**
     * Request a cluster-wide lock on a globally identifiable ID string, using
     * the given timeout and wait period.
     * 
     * @param lockID
     *            The globally identifiable ID for the lock that the node will
     *            request
     * @param timeout
     *            # of millisec the lock is good for.
     * @param wait_timeout
     *            # of millisec to wait for the lock per attempt.
     * @return True if the lock was acquired, false if not.
     */
    public static boolean lock(String lockID, String user, long timeout,
	    long wait_timeout, boolean local) {

	boolean isLocked = false;

	try {
	    // timeout and wait_timeout are passed through without the range checks that setProperties
	    // applies.
	    isLocked = doLock(lockID, timeout, wait_timeout);
	} catch (Exception e) {
	    Node.logException(getLoggingPrefix("lock", lockID)
		    + "Failed to acquire a lock.", e);
	    isLocked = false;
	    if (e instanceof InterruptedException) {
		Thread.currentThread().interrupt();
	    }
	}

	return isLocked;
    }

    /**
     * Lock a lock ID, if it is not already held by the current thread.
     * 
     * @param lockId
     *            The lock ID.
     * @param expirationTime
     *            # of millisec the lock is good for.
     * @param waitPeriod
     *            # of millisec to wait for the JGroups lock per attempt.
     * @return True if the lock is held by the current thread, else false.
     */
    private static boolean doLock(String lockId, long expirationTime,
	    long waitPeriod) throws InterruptedException {

	// Try for the cluster lock. Actually just waits to acquire the lock
	// from the JGroups lock service. This is a cluster lock, not a JVM
	// lock, so the same thread may attempt to acquired the lock through
	// recursive calls which would cause the JVM lock to block the lock
	// attempt

	// If the current thread has already acquired the lock for the specified
	// lock ID, then return success
	if (isLocalLockIDOwnedByCurrentThread(lockId)) {
	    // A reentrant call returns here without touching the JGroups lock or adding a second
	    // entry. A single unlock then releases it, however many times it was locked.
	    Node.logInfo(getLoggingPrefix("doLock", lockId)
		    + "The lockID is already obtained and owned "
		    + "by the current thread in this node.");
	    return true;
	}

	boolean lockSuccessful = false;
	// The Lock object is fetched once and reused by every attempt.
	Lock lockObj = lockService.getLock(lockId);
	// attempts counts only timeouts, and any successful tryLock leaves the loop. The wait spent in
	// tryLock is therefore at most DEFAULT_MAX_LOCK_ATTEMPTS * waitPeriod, for example 5 * 360000
	// = 1800000 ms with the initial defaults.
	int attempts = 0;

	while (!lockSuccessful && attempts < DEFAULT_MAX_LOCK_ATTEMPTS) {

	    // An InterruptedException from tryLock leaves doLock at once and skips the timeout
	    // diagnostics below.
	    if (lockObj.tryLock(waitPeriod, TimeUnit.MILLISECONDS)) {
		try {
		    // Create a local lock for the lock ID to enforce
		    // synchronization within the JVM on a per lock ID basis
		    lockSuccessful = createLocalLock(lockObj, lockId,
			    expirationTime);
		}
		// Generic catch-all here, in case the createLocalLock throws any
		// exception
		catch (Throwable t) {
		    // Don't hold the JGroups lock if the local lock could not
		    // be obtained
		    if (!lockSuccessful) {
			// When createLocalLock throws, lockSuccessful still holds false from before the call,
			// so this branch runs. The JGroups lock is released and the loop exits, so doLock
			// returns false.
			releaseLock("doLock", lockId, Node.name,
				lockObj, 1);
			Node
				.logError(getLoggingPrefix("doLock", lockId)
					+ "***** Obtained JGroups lock with "
					+ "attempt #"
					+ (attempts + 1)
					+ " but unable to create local lock."
					+ " Calling unlock on JGroups Lock object.");
			break;
		    }
		    if (attempts >= 1) {
			Node.logWarn(getLoggingPrefix("doLock", lockId)
				+ "***** Obtained JGroups lock with "
				+ "attempt #" + (attempts + 1));
		    }
		    // Re-throw any exception that is caught
		    throw t;
		}
		if (lockSuccessful) {
		    if (attempts >= 1) {
			Node.logWarn(getLoggingPrefix("doLock", lockId)
				+ "***** Obtained JGroups lock with "
				+ "attempt #" + (attempts + 1));
		    }
		    break;
		}
		// createLocalLock returned false, which means another thread in this JVM already holds an
		// entry for lockId. The JGroups lock is released and no further attempt is made.
		releaseLock("doLock", lockId, Node.name, lockObj, 1);
		Node.logError(getLoggingPrefix("doLock", lockId)
			+ "***** Obtained JGroups lock with " + "attempt #"
			+ (attempts + 1)
			+ " but unable to create local lock."
			+ " Calling unlock on JGroups Lock object.");
		break;
	    } else {
		attempts++;
		Node
			.logError(getLoggingPrefix("doLock", lockId)
				+ "***** TIMEOUT waiting for JGroups Lock.trylock"
				+ " with wait timeout " + waitPeriod
				+ ", attempt #" + attempts + " of "
				+ DEFAULT_MAX_LOCK_ATTEMPTS);

		// Diagnostics are logged on every timeout before the next attempt. Their cost adds to the
		// time before doLock returns.
		Node.logListenerHeldLocks();

		// Log information for locks held by the coordinator
		if (isCoordinator()) {
		    // A coordinator logs its own view of the lock service. Any other node broadcasts a
		    // logLocks request so that every member logs its locks.
		    Node
			    .logError(getLoggingPrefix("doLock", lockId)
				    + "Logging Coordinator locks:");
		    logLocks("FAILED doLock attempt");
		}
		// In this case, we are not the coordinator
		else {

		    // Ask all nodes to log their locks
		    sendLockMonitorMessage(null);

		}
	    }
	}
	return lockSuccessful;
    }

    /**
     * Release the lock for the given lock ID. A forced unlock may also send a
     * message.
     * 
     * @param lockID
     *            The lock ID to release.
     * @param forceUnlock
     *            Whether to release the lock regardless of the owning thread.
     * @return True if the lock was released. Otherwise, false.
     */
    private static boolean doUnlock(String lockID, boolean forceUnlock) {
	// On this path allowSendMessage always equals forceUnlock.
	return doUnlock(lockID, forceUnlock, forceUnlock);
    }

    private static boolean doUnlock(String lockID, boolean forceUnlock,
	    boolean allowSendMessage) {

	boolean isUnlocked = false;

	// A null or empty lockID returns false without logging.
	if (lockID != null && lockID.length() > 0) {

	    isUnlocked = removeLocalLock(lockID, forceUnlock, allowSendMessage);
	    if (!isUnlocked) {
		Node.logError(getLoggingPrefix("doUnlock", lockID)
			+ "Leaving with lock still in place.");
	    } else {
		Node.logInfo(getLoggingPrefix("doUnlock", lockID)
			+ "Unlocked.");
	    }
	}

	return isUnlocked;
    }

    /**
     * Helper method to create a local lock whenever this node has successfully
     * acquired the JGroups lock.
     * 
     * @param entryLock
     *            The reference to the JGroups lock that this node has acquired.
     * @param lockKey
     *            The unique lock key for the lock that will be added to the
     *            localLocks map.
     * @param expirationTime
     *            How long in ms the JGroups lock and local lock should be held
     *            before timing out.
     * @return True if the lock was created successfully. Otherwise, false.
     */
    private static boolean createLocalLock(Lock entryLock, String lockKey,
	    long expirationTime) {

	boolean createdLock = false;

	// containsKey and put run under the same monitor that removeLocalLock holds while removing.
	// Two threads therefore cannot both create an entry for one key.
	synchronized (localLocks) { // acquire JVM lock for lock.lockID

	    // A false result here leaves the caller still holding the JGroups lock, and doLock
	    // releases it.
	    if (!localLocks.containsKey(lockKey)) {

		// Create a new local lock that has the same expiration as the
		// JGroups lock
		LockEntry le = new LockEntry(lockKey, entryLock, expirationTime,
			Node.name, 0);
		Node.logInfo(getLoggingPrefix("createLocalLock", lockKey, le
			.getSystemName())
			+ " created lock.");
		localLocks.put(lockKey, le);

		createdLock = true;
	    }

	    // If the lock is already held locally, log an error and report
	    // failure
	    else {

		// Every put and remove on localLocks happens under this monitor, so the entry seen by
		// containsKey is still present here.
		LockEntry le = localLocks.get(lockKey);
		Node
			.logError(getLoggingPrefix("createLocalLock", lockKey, le
				.getSystemName())
				+ "localLocks *already* contains the lockID.");

	    }
	}

	return createdLock;

    }

    /**
     * Method to release a JGroups lock and remove the matching local lock if it
     * is owned by the thread that is calling the unlock method.
     * 
     * @param lockID
     *            The string key for the lock ID to be unlocked.
     * @return True if the lock was released and removed from the localLocks map.
     *         Otherwise, false.
     */
    public static boolean unlock(String lockID) {
	return doUnlock(lockID, false);
    }

    /**
     * Method to release a JGroups lock and remove the matching local lock. If
     * force is false, the lock is only released when owned by the calling
     * thread.
     * 
     * @param lockId
     *            The string key for the lock ID to be unlocked.
     * @param force
     *            Whether to release the lock regardless of the owning thread.
     * @return True if the lock was released and removed from the localLocks map.
     *         Otherwise, false.
     */
    public static boolean unlock(String lockId, boolean force) {
	return doUnlock(lockId, force);
    }

    /**
     * Method to release all locks held by the current thread.
     */
    public static void unlock() {

	// The IDs are collected first and unlocked afterwards. getLocalLockIDs returns null, not an
	// empty list, when nothing matches.
	List<String> lockIDs = getLocalLockIDs(true);
	if (lockIDs != null && lockIDs.size() > 0) {
	    for (String lockID : lockIDs) {
		doUnlock(lockID, false);
	    }
	}

    }

    /**
     * Collects the resource of every local entry, or only of those whose thread matches the caller
     * when needCurrentThread is true. Returns null when no entry qualifies.
     */
    public static List<String> getLocalLockIDs(boolean needCurrentThread) {
	List<String> lockIDs = null;
	Set<String> keys = localLocks.keySet();
	for (String key : keys) {
	    // The entry is read once; another thread may have removed it since the key was listed
	    LockEntry le = localLocks.get(key);
	    if (le != null && (!needCurrentThread
		    || le.matchesCurrentThreadID())) {
		if (lockIDs == null) {
		    lockIDs = new ArrayList<String>();
		}
		lockIDs.add(le.getResource());
	    }
	}
	return lockIDs;
    }

    /**
     * Method to unlock all locks held by the {@link LockManager}.
     */
    public static void unlockAll() {

	// Get the set of keys for the localLocks map
	Set<String> keys = localLocks.keySet();

	if (keys.size() > 0) {
	    Node.logInfo(getLoggingPrefix("unlockAll", null)
		    + "There are " + keys.size() + " locks to release.");
	    // doUnlock removes entries while this iterator walks the live key set. ConcurrentHashMap
	    // iterators are weakly consistent and do not throw ConcurrentModificationException. Each
	    // unlock is non-forced, so it succeeds only for entries owned by the calling thread.
	    Iterator<String> i = keys.iterator();
	    while (i.hasNext()) {
		doUnlock(i.next(), false);
	    }
	}
    }

    // **************************************************************************************
    // ACCESSOR METHODS
    // **************************************************************************************

    /**
     * Method to determine if a lock ID is already acquired and held by the current
     * thread.
     * 
     * @param lockID
     *            The string identifier for the lock ID to query.
     * @return True if the lock is already acquired and owned by the current
     *         thread. Otherwise, false.
     */
    public static boolean isLocalLockIDOwnedByCurrentThread(String lockID) {

	boolean isCurrentThread = false;

	if (lockID != null) {
	    LockEntry entry = LockManager.localLocks.get(lockID);
	    if (entry != null && entry.matchesCurrentThreadID()) {
		isCurrentThread = true;
	    }
	}

	return isCurrentThread;

    }

    /**
     * Method to determine whether the given LockID is contained within the
     * localLocks map
     * 
     * @param lockID
     *            The LockID to query in the localLocks map
     * @return True if the LockManager contains the given LockID. Otherwise, false
     */
    public static boolean isLocalLock(String lockID) {
	// A null lockID makes ConcurrentHashMap throw NullPointerException, whereas
	// isLocalLockIDOwnedByCurrentThread returns false for null.
	return localLocks.containsKey(lockID);
    }

    private static boolean releaseLock(String method, LockEntry entry) {

	boolean isUnlocked = false;

	// An entry without a Lock object counts as not unlocked.
	if (entry != null && entry.getLock() != null) {
	    isUnlocked = releaseLock(method, entry.getResource(), entry
		    .getSystemName(), entry.getLock(), 1);
	}

	return isUnlocked;

    }

    /**
     * Utility method to release a lock and handle any exceptions that are thrown
     * in the attempt. A failed attempt is retried once.
     * 
     * @param method
     *            The source method to display for log messages.
     * @param lockID
     *            The lock ID to display for log messages.
     * @param systemName
     *            The system name to display for log messages.
     * @param lock
     *            The JGroups Lock object to attempt to unlock.
     * @param attempt
     *            The number of the current attempt.
     * @return True if the lock was unlocked without throwing an exception.
     *         Otherwise, false.
     */
    private static boolean releaseLock(String method, String lockID,
	    String systemName, Lock lock, int attempt) {

	boolean isUnlocked = false;

	if (lock != null) {
	    boolean caughtException = false;

	    try {
		lock.unlock();
		isUnlocked = true;
	    } catch (NullPointerException npe1) {
		// A NullPointerException on the first attempt is not logged; only one on the retry is.
		caughtException = true;
		if (attempt > 1) {
		    Node
			    .logException(
				    getLoggingPrefix(method, lockID,
					    systemName)
					    + "LockEntry threadID matches, but Lock.unlock("
					    + ") threw a NullPointerException with attempt #"
					    + attempt, npe1);
		}
	    } catch (Exception ex) {
		caughtException = true;
		Node.logException(getLoggingPrefix(method, lockID, systemName)
			+ "LockEntry threadID matches, but Lock.unlock("
			+ ") threw an Exception with attempt #" + attempt, ex);
	    } catch (Throwable t) {
		caughtException = true;
		Node.logException(getLoggingPrefix(method, lockID, systemName)
			+ "LockEntry threadID matches, but Lock.unlock("
			+ ") threw a Throwable with attempt #" + attempt, t);
	    } finally {
		// At most two unlock calls are made: attempt 1 may retry as attempt 2, and attempt 2 never
		// retries. The result is true only if unlock() returned normally.
		if (!isUnlocked && caughtException && attempt < 2) {
		    isUnlocked = releaseLock(method, lockID, systemName, lock,
			    attempt + 1);
		}
	    }
	}

	return isUnlocked;

    }

    /**
     * Method to remove a local lock. If a forceUnlock is indicated, then the
     * JGroups lock is force-released through the lock service. Otherwise, if
     * the LockEntry for the lock ID does not match the current thread ID, then
     * the attempt to remove the lock fails. Otherwise, the local lock is
     * removed and the JGroups lock is released.
     * 
     * @param lockID
     *            The unique lock key for the lock to remove.
     * @param forceUnlock
     *            If true, then local lock is removed and JGroups lock is removed
     *            regardless of what current thread owns the lock for the given
     *            lock key.
     * @return True if the lock entry was removed and the JGroups lock was
     *         released, or if no lock existed. Otherwise, false.
     */
    private static boolean removeLocalLock(String lockID, boolean forceUnlock,
	    boolean allowSendMessage) {

	boolean isUnlocked = false;

	// This check runs outside the monitor. If another thread removes the entry in between, get
	// returns null and the call reports success.
	if (localLocks.containsKey(lockID)) {

	    synchronized (localLocks) {

		// The local lock is removed only when it is released below
		LockEntry le = localLocks.get(lockID);

		if (le != null) {

		    boolean threadIDMatches = le.matchesCurrentThreadID();

		    // Unlock iff threads match or forceUnlock is true
		    if (threadIDMatches || forceUnlock) {

			localLocks.remove(lockID);
			if (threadIDMatches) {
			    isUnlocked = releaseLock("removeLocalLock", le);
			} else {
			    // Another thread owns this entry's JGroups lock, so the release goes through the
			    // lock service by ID rather than through the entry's Lock object.
			    lockService.unlockForce(lockID);
			    isUnlocked = true;
			}

		    }
		    // No match and not forceUnlock - unable to unlock
		    else {

			Node
				.logError(getLoggingPrefix("removeLocalLock",
					lockID, le.getSystemName())
					+ "Unable to remove lock, LockEntry threadID "
					+ le.getLockThreadId()
					+ " does not match current thread ID.");
		    }

		}

		else {
		    isUnlocked = true;
		}
	    }
	}

	// if the requested lock does not exist at local cache,
	// let's just request unlocking to lock service.
	else {

	    // An absent entry always reports true. A non-forced call does nothing else; a forced call
	    // first asks the lock service to release the ID.
	    if (forceUnlock) {
		lockService.unlockForce(lockID);
		isUnlocked = true;
	    }

	    // Nothing is held locally, so report it as unlocked
	    if (!forceUnlock || !allowSendMessage) {
		isUnlocked = true;
	    }

	}

	return isUnlocked;

    }

    // **************************************************************************************
    // ADMIN TOOL METHODS
    // **************************************************************************************

    /**
     * Check whether the current node owns the coordinator role for this cluster.
     * 
     * @return True iff a lock channel is defined and its address matches the
     *         current coordinator. Otherwise, false.
     */
    public static boolean isCoordinator() {

	boolean isCoordinator = false;

	if (lockChannel != null) {
	    isCoordinator = isCoordinator(lockChannel.getAddress());
	} else {
	    Node.logWarn(getLoggingPrefix("isCoordinator", null)
		    + "No lock channel is defined!");
	}

	return isCoordinator;

    }

    /**
     * Check whether the specified address owns the coordinator role for the
     * current cluster.
     * 
     * @return True iff the specified address is not null and matches the
     *         current coordinator. Otherwise, false.
     */
    public static boolean isCoordinator(Address addr) {

	boolean isCoordinator = false;

	if (addr != null) {
	    Address coordinator = getCoordinator();
	    if (coordinator != null) {
		// Equality is decided by compareTo returning 0. A null coordinator yields false.
		isCoordinator = (coordinator.compareTo(addr) == 0);
	    }
	} else {
	    Node.logWarn(getLoggingPrefix("isCoordinator", null)
		    + "A null Address was passed for comparison!");
	}

	return isCoordinator;

    }

    /**
     * Method to get the active Coordinator for the lockChannel
     * 
     * @return The Address of the coordinator node
     */
    public static Address getCoordinator() {

	Address coordinator = null;

	if (lockChannel != null) {
	    View currentView = lockChannel.getView();
	    if (currentView != null) {
		// getCoord returns the first member of the current view.
		coordinator = currentView.getCoord();
		if (coordinator == null) {
		    Node
			    .logWarn(getLoggingPrefix("getCoordinator", null)
				    + "The lock channel View has null for a Coordinator!");
		}
	    } else {
		Node.logWarn(getLoggingPrefix("getCoordinator", null)
			+ "The lock channel returned null for a View!");
	    }
	} else {
	    Node.logWarn(getLoggingPrefix("getCoordinator", null)
		    + "No lock channel is defined!");
	}

	return coordinator;
    }

    /**
     * Logs the locks known to the lock service and the local locks held by
     * this LockManager.
     * 
     * @param context
     *            An optional string that is added to the log messages to help
     *            identify the context.
     */
    public static void logLocks(String context) {

	StringBuilder msg = new StringBuilder(8192);

	msg.append(getLoggingPrefix("logLocks", null));
	if (context != null) {
	    msg.append(context).append(", ");
	}
	if (isCoordinator()) {
	    msg.append("LockService Coordinator node: ");
	} else {
	    msg.append("LockService client node: ");
	}

	// A failure in printLocks is logged. The finally block still writes what was gathered, then
	// the local lock list, which prints as "null" when empty.
	try {
	    msg.append(lockService.printLocks());
	} catch (Exception e) {
	    Node.logException("logLocks: Caught Exception printing locks.", e);
	} catch (Throwable t) {
	    Node.logException("logLocks: Caught Throwable printing locks.", t);
	} finally {
	    Node.log(msg.toString());
	    // The buffer is cleared and reused for the second log line.
	    msg.setLength(0);
	    msg.append(getLoggingPrefix("logLocks", null));
	    if (context != null) {
		msg.append(context).append(", ");
	    }
	    msg.append("LockManager Local locks: ").append(
		    getLocalLockIDs(false));
	    Node.log(msg.toString());
	}

    }

    /**
     * Sends a "logLocks" message on the lock channel, asking the receiving
     * node(s) to log their locks.
     * 
     * @param destination
     *            The Address of the node to send the message to, or null to
     *            send it to all nodes.
     * @return True if the message was sent. Otherwise, false.
     */
    public static boolean sendLockMonitorMessage(Address destination) {

	boolean isMessageSent = false;

	// A null destination sends the message to every member of the lock channel.
	try {
	    // Create a new message for the indicated destination
	    Message msg = new Message(destination, "logLocks");

	    // This message should only be sent for immediate consumption
	    msg.setFlag(Message.Flag.DONT_BUNDLE);

	    if (destination != null) {
		Node.log(getLoggingPrefix("sendLockMonitorMessage", null)
			+ "Sending message " + destination);
	    } else {
		Node.log(getLoggingPrefix("sendLockMonitorMessage", null)
			+ "Sending message to all nodes");
	    }
	    Node.sendLockChannelMsg(msg);
	    // True means only that the send call returned without an exception, not that any node
	    // received the message.
	    isMessageSent = true;

	} catch (Exception e) {
	    Node.logException(getLoggingPrefix("sendLockMonitorMessage", null)
		    + "Error occurred while sending the message.", e);
	}

	return isMessageSent;

    }

}
