/*
 * Runs jobs against a live cluster on this machine and checks their results in the log files.
 * joinCluster connects a plain coordinator channel first, gives it a LockService whose listener
 * logs only at ERROR, and then connects the program's Node. Tests call LockManager from this
 * thread, from short-lived threads through inOtherThread, or from separate LockTest processes
 * started by startNode. All tests share the static coordinator, lock service, listener and node,
 * so each must leave its lock IDs released. Tests that read the shared node log take its size
 * first and read only what follows.
 */
package com.ibm.jgroups;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;

import org.jgroups.JChannel;
import org.jgroups.blocks.locking.LockService;
import org.jgroups.logging.Log;
import org.jgroups.logging.LogFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs on a cluster of this machine: a plain JChannel with a LockService, from the shipped
 * config/jgroups_config_locking.xml, is the coordinator and lock server; the program's Node joins it
 * in this JVM, and LockTest runs join it as their own JVMs, started as the README starts a node.
 */
public class ClusterJobsTest {

	private static JChannel coordinator;
	private static LockService coordinatorLocks;
	private static LockListener coordinatorListener;
	private static Node node;

	@BeforeAll
	static void joinCluster() throws Exception {
		// startNode hands its child processes these same two names as environment variables;
		// jgroups.bind_addr is the JGroups bind-address property, and nodeJoinsAndShutdown checks
		// that Node's channel binds to this local host address.
		System.setProperty("LOCK_ISSUE_INSTALL_DIR", System.getProperty("user.dir"));
		System.setProperty("LOCK_ISSUE_NODE_NAME", "junit");
		System.setProperty("jgroups.bind_addr", InetAddress.getLocalHost().getHostAddress());
		// Logger opens files for appending, so earlier runs would otherwise leave lines that the
		// contains checks could match.
		for (String file : new String[] { "LockTest-junit.log", "jgroups-junit.log", "listener-junit.log",
				"listener-junit-coordinator.log" }) {
			Files.deleteIfExists(logPath(file));
		}
		// The coordinator connects before Node, so it is the first member, which
		// coordinatorIsTheFirstMember relies on.
		coordinator = new JChannel(Node.getConfigDirectory() + "/jgroups_config_locking.xml");
		coordinator.connect(Node.CLUSTER_NAME + "_Lock");
		coordinatorLocks = new LockService(coordinator);
		coordinatorListener = new LockListener();
		Logger coordinatorLog = new Logger(Node.getLogsDirectory(), "listener-junit-coordinator");
		// Only logHeldLocks writes at this level, not the lock events
		coordinatorLog.setLogLevel(Logger.ERROR);
		coordinatorLog.open();
		coordinatorListener.setLogger(coordinatorLog);
		coordinatorLocks.addLockListener(coordinatorListener);

		// As LockTest.runTest joins them
		Node.createLog("LockTest");
		node = new Node();
		node.connect();
		assertTrue(node.isConnected());
	}

	@AfterAll
	static void leaveCluster() {
		node.shutdown();
		Node.closeLog();
		coordinator.close();
	}

	@Test
	void testsOnTwoNodesCompeteForTheLocksAndFinish() throws Exception {
		// "stray" has no '=' and is ignored
		Process a = startNode("junit-a", "instances=2", "threads=2", "secondsToRunTest=1", "stray");
		// Both processes start before either is awaited, so they run at once and compete for the
		// same lock IDs.
		Process b = startNode("junit-b", "instances=2", "threads=2", "secondsToRunTest=1");
		assertEquals(0, exitValue(a));
		assertEquals(0, exitValue(b));
		for (String name : List.of("junit-a", "junit-b")) {
			String log = read("LockTest-" + name + ".log");
			assertTrue(log.contains("testInstance-1 has finished") && log.contains("testInstance-2 has finished"), name);
			assertTrue(log.contains("lockID ST_ENVELOPE_TESTUSER-1 requested from node [" + name + "]:  created lock."), name);
			assertFalse(log.contains("Unable to") || log.contains("Failed to"), name);
			assertTrue(log.contains("Calling shutdown"), name);
		}
	}

	@Test
	void killRunFreesTheIsaLockForTheOtherNodes() throws Exception {
		Process killed = startNode("junit-kill", "needKillThread=YES");
		// The killed process must end with exit value 255 rather than 0.
		assertEquals(255, exitValue(killed));
		assertTrue(read("LockTest-junit-kill.log").contains("KILLING thread with lock in place"));

		// Once the killed JVM is gone, this node must be able to take the ISA lock.
		assertTrue(LockManager.lock(LockTestThread.ISA_ENVELOPE_ID, "testuser", 60000, 30000, true));
		assertTrue(LockManager.unlock(LockTestThread.ISA_ENVELOPE_ID));
	}

	@Test
	void locksAreHeldPerThreadAndReentrant() throws Exception {
		String id = "JOB3";
		assertTrue(LockManager.lock(id, "testuser", true));
		// A second lock by the same thread succeeds, and the ID is still listed once.
		assertTrue(LockManager.lock(id, "testuser", 60000, 1000, true));
		assertEquals(List.of(id), LockManager.getLocalLockIDs(true));

		// Another thread waits for it and cannot release it; another node waits for it too
		assertFalse(inOtherThread(() -> LockManager.lock(id, "testuser", 60000, 200, true)));
		// Without force, the other thread neither owns the ID nor can release it.
		assertFalse(inOtherThread(() -> LockManager.isLocalLockIDOwnedByCurrentThread(id) || LockManager.unlock(id)));
		assertTrue(LockManager.isLocalLockIDOwnedByCurrentThread(id));
		// The JGroups lock is held for the whole cluster, so the coordinator's tryLock fails after
		// 200 ms.
		assertFalse(coordinatorLocks.getLock(id).tryLock(200, MILLISECONDS));

		// A single unlock releases it for the other node
		assertTrue(LockManager.unlock(id));
		assertFalse(LockManager.isLocalLock(id));
		takeAndRelease(coordinatorLocks.getLock(id));

		// A forced unlock releases another thread's lock
		assertTrue(inOtherThread(() -> LockManager.lock(id, "testuser", true)));
		assertTrue(LockManager.unlock(id, true));
		assertFalse(LockManager.isLocalLock(id));
		takeAndRelease(coordinatorLocks.getLock(id));
	}

	@Test
	void unlockAndUnlockAllReleaseOnlyTheCallingThreadsLocks() throws Exception {
		// OTHER stays held by a thread that has already ended.
		assertTrue(inOtherThread(() -> LockManager.lock("OTHER", "testuser", true)));
		assertTrue(LockManager.lock("MINE-1", "testuser", true));
		LockManager.unlock();
		// With true, only the calling thread's IDs are listed, and null comes back when it holds
		// none, even though OTHER is still held.
		assertNull(LockManager.getLocalLockIDs(true));
		assertTrue(LockManager.lock("MINE-2", "testuser", true));
		LockManager.unlockAll();
		assertEquals(List.of("OTHER"), LockManager.getLocalLockIDs(false));
		// Later tests expect OTHER to be free.
		assertTrue(LockManager.unlock("OTHER", true));
	}

	@Test
	void settingsFileGivesLockManagerItsValues() throws Exception {
		// LockManager's values must match the shipped properties file.
		Properties file = new Properties();
		try (FileInputStream in = new FileInputStream(Node.getConfigDirectory() + "/jgroups_lock_issue.properties")) {
			file.load(in);
		}
		assertEquals(file.getProperty("lockManager.defaultWaitPeriod"), setting("DEFAULT_WAIT_PERIOD"));
		assertEquals(file.getProperty("lockManager.defaultTimeout"), setting("DEFAULT_TIMEOUT"));
		assertEquals(file.getProperty("lockManager.maxLockAttempts"), setting("DEFAULT_MAX_LOCK_ATTEMPTS"));
	}

	/**
	 * Reads a private static field by reflection and returns it as text, so a long 7200000
	 * compares as "7200000"; RulesTest uses it too.
	 */
	static String setting(String name) throws Exception {
		Field field = LockManager.class.getDeclaredField(name);
		field.setAccessible(true);
		return String.valueOf(field.get(null));
	}

	@Test
	void timedOutLockLogsTheLocksOfEveryNode() throws Exception {
		Path nodeLog = logPath("LockTest-junit.log");
		Path listenerLog = logPath("listener-junit.log");
		long nodeLogSize = Files.size(nodeLog);
		long listenerLogSize = Files.size(listenerLog);
		// The coordinator holds JOB5, so the node's lock call must fail after its 200 ms wait.
		Lock held = coordinatorLocks.getLock("JOB5");
		held.lock();
		try {
			assertFalse(LockManager.lock("JOB5", "testuser", 60000, 200, true));
		} finally {
			held.unlock();
		}
		// The node's own listener must log its held locks when the lock call fails.
		assertTrue(readFrom(listenerLog, listenerLogSize).contains("logHeldLocks"));
		// This node is not the coordinator: it asks every node, itself too, to log its locks
		String logged = "";
		// The check comes back as a message, so the log is polled up to 50 times at 100 ms, about
		// 5 seconds.
		for (int i = 0; i < 50 && !logged.contains("receive: Checking locks"); i++) {
			Thread.sleep(100);
			logged = readFrom(nodeLog, nodeLogSize);
		}
		assertTrue(logged.contains("Sending message to all nodes"), logged);
		assertTrue(logged.contains("LockManager Local locks:"), logged);
	}

	@Test
	void coordinatorIsTheFirstMember() {
		assertFalse(LockManager.isCoordinator());
		assertEquals(coordinator.getAddress(), LockManager.getCoordinator());
		assertTrue(LockManager.isCoordinator(coordinator.getAddress()));
		assertFalse(LockManager.isCoordinator(Node.lockChannel.getAddress()));
	}

	@Test
	void nodeJoinsAndShutdownReleasesItsLocksAndLeaves() throws Exception {
		// joinCluster named the cluster Node.CLUSTER_NAME + "_Lock", so this also fixes
		// CLUSTER_NAME.
		assertEquals("cluster-devuser_Lock", Node.lockChannel.getClusterName());
		assertEquals(InetAddress.getLocalHost(), Node.lockChannel.getProtocolStack().getTransport().getBindAddress());
		assertTrue(coordinator.getView().containsMember(Node.lockChannel.getAddress()));
		assertTrue(read("LockTest-junit.log").contains("viewAccepted: viewID="));

		assertTrue(LockManager.lock("JOB7", "testuser", true));
		node.shutdown();
		assertFalse(node.isConnected());
		// A lock held when the node shuts down must become free to the coordinator, and a view of
		// 1 shows the node has left.
		takeAndRelease(coordinatorLocks.getLock("JOB7"));
		assertEquals(1, coordinator.getView().size());

		// Reconnects because the other tests need a connected node.
		node.connect();
		assertTrue(node.isConnected());
	}

	@Test
	void logLinesGoToTheirFilesAtTheirLevels() throws Exception {
		// System.out is swapped to capture the console echo; the finally block restores the level,
		// the echo flag and the stream for the other tests.
		PrintStream console = System.out;
		ByteArrayOutputStream echoed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(echoed, true));
		try {
			// getLogLevel ignores letter case, so "warn" gives WARN and the info line is dropped.
			Node.log.setLogLevel(Logger.getLogLevel("warn"));
			Node.log.echoToConsole = true;
			Node.logInfo("job8 info");
			Node.logWarn("job8 warn");
			Node.logException("job8 exception", new IllegalStateException("job8 cause"));
		} finally {
			Node.log.setLogLevel(Logger.INFO);
			Node.log.echoToConsole = false;
			System.setOut(console);
		}
		String log = read("LockTest-junit.log");
		assertFalse(log.contains("job8 info") || echoed.toString().contains("job8 info"));
		assertTrue(log.contains("[WARN] junit: job8 warn") && echoed.toString().contains("[WARN] junit: job8 warn"));
		assertTrue(log.contains("[ERROR] junit: job8 exception") && log.contains("IllegalStateException: job8 cause"));

		// JGroups' own lines, through the custom factory, at jgroupsLogLevel INFO
		Log jgroups = LogFactory.getLog(ClusterJobsTest.class);
		jgroups.info("job8 %s", "jgroups info");
		jgroups.debug("job8 jgroups debug");
		assertTrue(read("jgroups-junit.log").contains("[INFO] ClusterJobsTest: job8 jgroups info"));
		assertFalse(jgroups.isDebugEnabled() || read("jgroups-junit.log").contains("job8 jgroups debug"));

		// This node is a lock client: JGroups tells its listener of the lock it deleted on unlock
		assertTrue(LockManager.lock("JOB8", "testuser", true));
		assertTrue(LockManager.unlock("JOB8"));
		assertTrue(read("listener-junit.log").contains("lockDeleted: JOB8"));
	}

	@Test
	void lockServerListenerKeepsTheLocksHeldNow() throws Exception {
		// The coordinator's listener writes only at ERROR, so its last line is always the latest
		// logHeldLocks dump, where the map prints as HELD=owner.
		Path log = logPath("listener-junit-coordinator.log");
		assertTrue(LockManager.lock("HELD", "testuser", true));
		coordinatorListener.logHeldLocks();
		assertTrue(lastLine(log).contains("HELD="));
		assertTrue(LockManager.unlock("HELD"));
		// The unlocked notification arrives asynchronously, so the dump is repeated up to 50 times
		// at 100 ms until HELD is gone.
		for (int i = 0; i < 50 && lastLine(log).contains("HELD="); i++) {
			Thread.sleep(100);
			coordinatorListener.logHeldLocks();
		}
		assertFalse(lastLine(log).contains("HELD="));
	}

	/**
	 * The file must have at least one line, or get(-1) throws.
	 */
	private static String lastLine(Path file) throws Exception {
		List<String> lines = Files.readAllLines(file);
		return lines.get(lines.size() - 1);
	}

	/**
	 * Taking the lock within 20 seconds shows that no member still holds it.
	 */
	private static void takeAndRelease(Lock lock) throws InterruptedException {
		assertTrue(lock.tryLock(20, SECONDS));
		lock.unlock();
	}

	/**
	 * Blocks until the task ends on its own new thread, so any lock the task takes stays with a
	 * thread that no longer runs; get rethrows the task's failure wrapped.
	 */
	private static <T> T inOtherThread(Callable<T> task) throws Exception {
		FutureTask<T> result = new FutureTask<T>(task);
		new Thread(result).start();
		return result.get();
	}

	private static Path logPath(String file) {
		return Path.of(Node.getLogsDirectory(), file);
	}

	private static String read(String file) throws Exception {
		return Files.readString(logPath(file));
	}

	/**
	 * The offset is a byte count from Files.size but substring counts chars, so the two agree only
	 * while the earlier text is single-byte.
	 */
	private static String readFrom(Path file, long offset) throws Exception {
		return Files.readString(file).substring((int) offset);
	}

	/**
	 * Deletes the child's log so that reads see only this run, then runs LockTest on the same java
	 * binary and class path with echoToConsole=NO ahead of the given arguments, with output and
	 * errors going to target/<name>.out.
	 */
	private static Process startNode(String name, String... args) throws Exception {
		Files.deleteIfExists(logPath("LockTest-" + name + ".log"));
		List<String> command = new ArrayList<String>(List.of(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"com.ibm.jgroups.LockTest", "echoToConsole=NO"));
		command.addAll(List.of(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File("target", name + ".out"));
		builder.environment().put("LOCK_ISSUE_INSTALL_DIR", Node.getInstallDirectory());
		builder.environment().put("LOCK_ISSUE_NODE_NAME", name);
		return builder.start();
	}

	private static int exitValue(Process process) throws InterruptedException {
		// Fails if the process is still running after 90 seconds; exitValue is read only once it
		// has ended.
		assertTrue(process.waitFor(90, SECONDS), "node still running");
		return process.exitValue();
	}
}
