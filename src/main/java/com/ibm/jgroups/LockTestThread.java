/*
 * Runnable worker that repeatedly takes and releases a nested set of named locks through
 * LockManager, shaped as interchanges containing groups containing transactions. run skips the
 * work when LockManager reports this node as coordinator; otherwise runTest calls
 * createOutboundInterchange until the time limit passes, a stop is requested or a lock fails, then
 * releases whatever is still held. heldLockIDs records the locks this instance owns, so lock and
 * unlock do not ask LockManager twice for the same ID. isRunning and needToStopThread are volatile
 * so that a value written by another thread is seen.
 */
package com.ibm.jgroups;

import java.util.HashSet;
import java.util.Set;

public class LockTestThread
    implements Runnable
{

    /**
     * Every worker requests these same IDs, so concurrent workers contend for the same locks;
     * group and transaction IDs get a 1-based index appended.
     */
    public final static String ISA_ENVELOPE_ID = "ISA_ENVELOPE_TESTUSER";
    public final static String GS_ENVELOPE_ID = "GS_ENVELOPE_TESTUSER-";
    public final static String ST_ENVELOPE_ID = "ST_ENVELOPE_TESTUSER-";

    private boolean isKillThread = false;
    /**
     * Read only by runTest's timeout; the five-argument constructor leaves this 360-second default
     * in place.
     */
    private int secondsToRunTest = 360;

    private int interchanges = 1;
    private int groupsPerInterchange = 1;
    private int transactionsPerGroup = 1;

    private volatile boolean isRunning = false;
    private volatile boolean needToStopThread = false;

    /**
     * IDs this worker currently holds; used only along run's call path.
     */
    private Set<String> heldLockIDs = new HashSet<String>(5);

    private String name = null;

    public LockTestThread(String name, int secondsToRunTest)
    {
        this.name = name;
        this.secondsToRunTest = secondsToRunTest;
    }

    public LockTestThread(String name, int interchanges, int groupsPerInterchange, int transactionsPerGroup, boolean isKillThread)
    {
        this.name = name;
        this.interchanges = interchanges;
        this.groupsPerInterchange = groupsPerInterchange;
        this.transactionsPerGroup = transactionsPerGroup;
        this.isKillThread = isKillThread;
    }

    public String getName()
    {
        return this.name;
    }

    private String getLogPrefix()
    {
        return "runTest-" + this.name + ": ";
    }

    public boolean isRunning()
    {
        return this.isRunning;
    }

    public void signalStart()
    {
        this.isRunning = true;
    }

    public void stopThread()
    {
        this.needToStopThread = true;
    }

    /**
     * Returns true when the ID is not held, since there is nothing to release; the ID leaves
     * heldLockIDs only after LockManager reports success.
     */
    private boolean unlock(String envelopeID)
    {
        boolean isUnlocked = true;

        if(this.heldLockIDs.contains(envelopeID))
        {
            isUnlocked = false;

            if(LockManager.unlock(envelopeID))
            {
                isUnlocked = true;
                this.heldLockIDs.remove(envelopeID);
            }
            else
            {
                Node.logError(this.getLogPrefix() + "Unable to release lock for " + envelopeID);
            }
        }

        return isUnlocked;
    }

    /**
     * An ID already in heldLockIDs returns true without another LockManager call, which matters
     * because transaction IDs repeat in every group.
     */
    private boolean lock(String envelopeID)
    {
        boolean isLocked = false;

        if(this.heldLockIDs.contains(envelopeID))
        {
           // We already have the lock...
           isLocked = true;
        }
        else if(LockManager.lock(envelopeID, "testuser", true))
        {
            this.heldLockIDs.add(envelopeID);
            isLocked = true;
        }
        else
        {
            isLocked = false;
            Node.logError(this.getLogPrefix() + "Unable to obtain lock for " + envelopeID);

            LockManager.logLocks("FAILED lock from test");
        }

        return isLocked;
    }

    /**
     * Clears heldLockIDs even for IDs whose release failed, so the worker forgets them either way.
     */
    private void unlockAll()
    {
        Node.logInfo(this.getLogPrefix() + "unlockAll: heldLockIDs to release: " + this.heldLockIDs);

        for(String envelopeID : this.heldLockIDs)
        {
            if(!LockManager.unlock(envelopeID))
            {
                Node.logError(this.getLogPrefix() + "Unable to release lock for " + envelopeID);
            }
        }

        this.heldLockIDs.clear();
    }

    /**
     * Locks are taken outermost first: ISA, then each group ID, then its transaction IDs. With two
     * groups of two transactions the requests are ISA, GS_ENVELOPE_ID+1, ST_ENVELOPE_ID+1,
     * ST_ENVELOPE_ID+2, GS_ENVELOPE_ID+2, after which both transaction IDs are already held.
     * Returns true if any lock failed.
     */
    private boolean createOutboundInterchange(int interchanges)
        throws InterruptedException
    {
        boolean hasError = false;
        String groupID = null;
        String transactionID = null;

        for(int index = 0; index < interchanges; index++)
        {
            if(this.lock(LockTestThread.ISA_ENVELOPE_ID))
            {
                // System.exit ends the whole JVM while ISA is held, so no unlock or finally block
                // here or in LockTest runs.
                if(this.isKillThread)
                {
                    Node.log(this.getLogPrefix() + "KILLING thread with lock in place...");
                    System.exit(-1);
                }

                for(int gindex = 0; gindex < this.groupsPerInterchange; gindex++)
                {
                    groupID = LockTestThread.GS_ENVELOPE_ID + (gindex + 1);

                    if(this.lock(groupID))
                    {                                            
                        for(int tindex = 0; tindex < this.transactionsPerGroup; tindex++)
                        {
                            transactionID = LockTestThread.ST_ENVELOPE_ID + (tindex + 1);
                                
                            if(!this.lock(transactionID))
                            {
                                Node.logError(this.getLogPrefix() + "Failed to obtain ST lock");
                                hasError = true;
                                // Leaves only the transaction loop; the check below then leaves
                                // the group loop.
                                break;
                            }
                        }
                    }
                    else
                    {
                        Node.logError(this.getLogPrefix() + "Failed to obtain GS lock");
                        hasError = true;
                    }

                    if(hasError || this.needToStopThread)
                    {
                        break;
                    }
                }
            
                // Ensure we release the ISA lock and any locks lingering around if we stopped early...
                this.unlock(LockTestThread.ISA_ENVELOPE_ID);
                this.unlockAll();

                if(hasError || this.needToStopThread)
                {
                    // No point in continuing...
                    break;
                }
            }
            else
            {
                Node.logError(this.getLogPrefix() + "Failed to obtain ISA lock");
                // ISA is not held here, so this finds nothing in heldLockIDs and returns true.
                this.unlock(LockTestThread.ISA_ENVELOPE_ID);
                hasError = true;
            }
        }

        return hasError;
    }
    
    private void runTest()
    {
        long startTime = System.currentTimeMillis();
        long currentTime = startTime;
        // Long arithmetic keeps the millisecond limit from overflowing int; the limit is checked
        // only between passes, so a run can go past it by part of a pass.
        long timeout = this.secondsToRunTest * 1000L;
        boolean isDone = false;
        boolean hasError = false;

        try
        {
            Node.log(this.getLogPrefix() + "runTest: Running test for " + this.secondsToRunTest + " seconds.");

            while(!isDone)
            {
                hasError = this.createOutboundInterchange(this.interchanges);

                if(!hasError)
                {
                    currentTime = System.currentTimeMillis();

                    if(this.needToStopThread || ((currentTime - startTime) > timeout))
                    {
                        Node.log(this.getLogPrefix() + "runTest: Time to end the test after "
                            + ((currentTime - startTime) / 1000L) + " seconds.");

                        isDone = true;
                    }
                }
                else
                {
                    Node.logError(this.getLogPrefix() + "runTest: createOutboundInterchange ERROR - time to stop.");
                    isDone = true;
                }
            }
        }
        catch(InterruptedException e)
        {
            final String excMessage = this.getLogPrefix() + "Caught InterruptedException.";
            Node.logException(excMessage, e);
        }
        finally
        {
            Node.logInfo(this.getLogPrefix() + "runTest: finally block calling unlockAll.");
            // Releases anything still held if createOutboundInterchange threw partway through a
            // pass.
            this.unlockAll();
        }
    }

    @Override
    public void run()
    {
        // signalStart already set this; clearing it at the end is what LockTest polls to treat the
        // test as finished, including when the coordinator check skips the work.
        this.isRunning = true;

        if(LockManager.isCoordinator())
        {
            Node.logWarn(this.getLogPrefix() + "run: Skipping test because this node is the Coordinator.");
        }
        else
        {
            this.runTest();
        }

        this.isRunning = false;
    }
}
