/*
 * Drives a configurable lock stress run. parseArguments reads key=value arguments into the
 * protected settings, and runTest connects a Node, loops over checkAndAssignTest and waitForTests
 * until numberOfTests LockTestThread instances have finished, then shuts the node down.
 * checkAndAssignTest keeps at most numberOfThreads workers at once and reuses a slot once its
 * worker stops running, while waitForTests retires any other finished workers. The three
 * collections are touched only from the thread calling runTest; workers report completion only
 * through their isRunning flag.
 */
package com.ibm.jgroups;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class LockTest
{
    /**
     * Default of one test on one thread; parseArguments overwrites these from the 'instances' and
     * 'threads' arguments.
     */
    protected int numberOfTests = 1;
    protected int numberOfThreads = 1;
    protected int sleepSecondsAfterConnect = 0;
    protected int sleepSecondsAfterTests = 0;
    /**
     * Zero makes assignTestThread use the interchange-count constructor, which keeps
     * LockTestThread's own default run time; a positive value selects the timed constructor.
     */
    protected int secondsToRunTest = 0;
    
    /**
     * When set, exactly one worker, the first one assigned, is a kill thread that exits the whole
     * JVM once it holds its first lock.
     */
    protected boolean needKillThread = false;

    /**
     * These three collections always change together: assignTestThread adds to all of them and
     * both retire paths remove from all of them, so assignedThreads.size() is the number of
     * occupied slots.
     */
    private List<LockTestThread> lockTestThreads = new ArrayList<LockTestThread>(256);
    private List<Thread> assignedThreads = new ArrayList<Thread>(256);
    private Map<LockTestThread, Thread> mappedThreads = new HashMap<LockTestThread, Thread>(256);

    /**
     * finishedTestCount counts retired tests and ends the main loop, while totalTestCount counts
     * tests started and caps new assignments.
     */
    private int finishedTestCount = 0;
    private int totalTestCount = 0;
    private int logLevel = 0;
    private boolean echoToConsole = true;
    private boolean assignedKillThread = false;

    private Node node = null;

    /**
     * Builds a worker and its Thread and registers both, but does not start the thread;
     * checkAndAssignTest starts it after bumping totalTestCount.
     */
    private Thread assignTestThread(String instanceName)
    {
        Node.log("Assigning test thread for " + instanceName);
        LockTestThread lockTestThread = null;

        if(this.needKillThread && !this.assignedKillThread)
        {
            lockTestThread = new LockTestThread(instanceName, 1, 1, 1, true);
            this.assignedKillThread = true;
        }
        else if(this.secondsToRunTest > 0)
        {
            lockTestThread = new LockTestThread(instanceName, this.secondsToRunTest);
        }
        else
        {
            lockTestThread = new LockTestThread(instanceName, 1, 1, 1, false);
        }

        // Marks the worker running before its thread starts, so waitForTests cannot mistake it for
        // finished in the gap before run sets the flag itself, and count it early.
        lockTestThread.signalStart();
        Thread assignedThread = new Thread(lockTestThread);
        this.assignedThreads.add(assignedThread);
        this.lockTestThreads.add(lockTestThread);
        this.mappedThreads.put(lockTestThread, assignedThread);
        return assignedThread;        
    }

    /**
     * Retires every registered worker whose isRunning flag has cleared; each one is removed here,
     * so it adds to finishedTestCount only once.
     */
    private void waitForTests()
    {
        /*
         * This is a little tricky. We cannot delete from the collection while iterating. So we
         * construct a list and keep it until we are not iterating, and then use that list to
         * remove/clean up anything in preparation for reusing.
         */
        List<LockTestThread> completedTests = new ArrayList<LockTestThread>(256);
        
        for(LockTestThread lt: this.lockTestThreads)
        {
            if(!lt.isRunning())
            {
                this.finishedTestCount++;
                completedTests.add(lt);
                Node.log("waitForTests: " + lt.getName() + " has finished.");
            }
        }

        Thread assignedThread = null;
        
        for(LockTestThread lt: completedTests)
        {
            assignedThread = this.mappedThreads.remove(lt);
            this.assignedThreads.remove(assignedThread);
            this.lockTestThreads.remove(lt);
        }
    }

    private void checkAndAssignTest()
    {
        Thread assignedThread = null;
        LockTestThread lockTestThread = null;

        String instanceName = null;

        // Only assigns while fewer than numberOfTests have been started; with instances=3 the
        // names run from testInstance-1 to testInstance-3.
        if((this.totalTestCount + 1) <= this.numberOfTests)
        {
            instanceName = "testInstance-" + (this.totalTestCount + 1);

            // All slots are busy, so a new test can start only by reclaiming a slot whose worker
            // has finished.
            if(this.assignedThreads.size() >= this.numberOfThreads)
            {
                boolean hasSlot = false;

                for(LockTestThread lt: this.lockTestThreads)
                {
                    if(!lt.isRunning())
                    {
                        hasSlot = true;
                        // A reclaimed worker is counted as finished here because it is removed
                        // before waitForTests can see it.
                        this.finishedTestCount++;
                        lockTestThread = lt;
                        assignedThread = this.mappedThreads.get(lt);
                        Node.logInfo("checkAndAssignTest: " + lt.getName() + " has finished.");
                        break;
                    }
                }
                
                if(hasSlot)
                {
                    this.mappedThreads.remove(lockTestThread);
                    this.lockTestThreads.remove(lockTestThread);
                    this.assignedThreads.remove(assignedThread);
                    // The freed slot is refilled in the same call, so the pool stays at
                    // numberOfThreads.
                    assignedThread = this.assignTestThread(instanceName);
                }
                else
                {
                    try
                    {
                        // Just doing this to not hog cycles if we do have to keep waiting...
                        Thread.sleep(100);
                    }
                    catch(InterruptedException e)
                    {
                        final String excMessage = "checkAndAssignTest: Caught InterruptedException.";
                        Node.logException(excMessage, e);
                    }
                }
            }
            else
            {
                // We haven't used up our threads yet.
                assignedThread = this.assignTestThread(instanceName);
            }

            // Null means no slot was free; totalTestCount is left unchanged, so the same instance
            // name is tried again on the next loop pass.
            if(assignedThread != null)
            {
                this.totalTestCount++;
                Node.log("checkAndAssignTest: Starting " + instanceName);
                assignedThread.start();
            }
        }
    }

    public void runTest(String args[])
    {
        this.node = new Node();
        Node.createLog("LockTest");

        try
        {
            // Parsing runs after Node.createLog but before the log level and echo setting are
            // applied, so its messages go out under the log's initial settings.
            this.parseArguments(args);
            Node.log.setLogLevel(this.logLevel);
            Node.log.echoToConsole = this.echoToConsole;
            
            Node.log("runTest: Running " + this.numberOfTests + " tests using " + this.numberOfThreads + " threads.");
            Node.logInfo("runTest: Calling connect...");
            this.node.connect();

            if(this.sleepSecondsAfterConnect > 0)
            {
                Node.log("runTest: [BEFORE] Sleeping " + this.sleepSecondsAfterConnect + " seconds...");
                // Multiplying by 1000L makes the product a long, so large second counts do not
                // overflow int.
                Thread.sleep(this.sleepSecondsAfterConnect * 1000L);
            }
    
            // Each pass may start one test and then retire finished ones; with instances=0 the
            // loop body never runs.
            while(this.finishedTestCount < this.numberOfTests)
            {
                this.checkAndAssignTest();
                this.waitForTests();
            }

            if(this.sleepSecondsAfterTests > 0)
            {
                Node.log("runTest: [AFTER] Sleeping " + this.sleepSecondsAfterTests + " seconds...");
                Thread.sleep(this.sleepSecondsAfterTests * 1000L);
            }
        }
        catch(InterruptedException e)
        {
            final String excMessage = "runTest: Caught InterruptedException.";
            Node.logException(excMessage, e);
        }
        finally
        {
            // Also reached when parsing throws, for example a NumberFormatException from a
            // non-numeric value, which is not caught here and propagates after shutdown and
            // closeLog.
            if(this.node.isConnected())
            {
                Node.log("runTest: Calling shutdown...");
                this.node.shutdown();
            }

            Node.closeLog();
        }
    }

    /**
     * An argument without '=' leaves parm null and matches no branch, so it is ignored, as is any
     * unknown key; 'instances' and 'threads' are matched case-sensitively, the other keys ignoring
     * case.
     */
    public void parseArguments(String args[])
    {
        int eqIndex = -1;
        String parm = null;
        String value = null;
        
        for(int index = 0; index < args.length; index++)
        {
            eqIndex = args[index].indexOf("=");

            if(eqIndex != -1)
            {
                parm  = args[index].substring(0, eqIndex);
                value = args[index].substring(eqIndex + 1);
            }
            else
            {
                parm  = null;
                value = args[index];
            }

            if("instances".equals(parm))
            {
                this.numberOfTests = Integer.valueOf(value);
                Node.logInfo("parseArguments: Found number of tests " + this.numberOfTests);
            }
            else if("threads".equals(parm))
            {
                this.numberOfThreads = Integer.valueOf(value);
                Node.logInfo("parseArguments: Found number of threads " + this.numberOfThreads);
            }
            else if("needKillThread".equalsIgnoreCase(parm))
            {
                // The value is matched case-sensitively here, unlike echoToConsole's.
                if("YES".equals(value) || "true".equals(value) || "1".equals(value))
                {
                    this.needKillThread = true;
                    Node.logInfo("parseArguments: Found needKillThread!");
                }
            }
            else if("sleepSecondsAfterConnect".equalsIgnoreCase(parm))
            {
                this.sleepSecondsAfterConnect = Integer.valueOf(value);
                Node.logInfo("parseArguments: Found sleep seconds after connect " + this.sleepSecondsAfterConnect);
            }
            else if("sleepSecondsAfterTests".equalsIgnoreCase(parm))
            {
                this.sleepSecondsAfterTests = Integer.valueOf(value);
                Node.logInfo("parseArguments: Found sleep seconds after tests " + this.sleepSecondsAfterTests);
            }
            else if("logLevel".equalsIgnoreCase(parm))
            {
                Node.log("parseArguments: Found logLevel " + value);
                this.logLevel = Logger.getLogLevel(value);
            }
            else if("echoToConsole".equalsIgnoreCase(parm))
            {
                Node.log("parseArguments: Found echoToConsole " + value);
                this.echoToConsole = ("YES".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value));
            }
            else if("secondsToRunTest".equalsIgnoreCase(parm))
            {
                Node.logInfo("parseArguments: Found seconds to run test: " + value);
                
                // RANDOM draws 1 to 300 seconds and raises anything under 60 to 60, giving 60 to
                // 300; a draw of 17 becomes 60.
                if(value.equals("RANDOM"))
                {
                    Random rnd = new Random();
                    this.secondsToRunTest = (rnd.nextInt(300) + 1);
                    
                    if(this.secondsToRunTest < 60)
                    {
                        this.secondsToRunTest = 60;
                    }
                }
                else
                {
                    this.secondsToRunTest = Integer.valueOf(value);
                }
            }
        }
    }

    public static void main(String[] args)
    {
        LockTest test = new LockTest();
        test.runTest(args);
    }
}
