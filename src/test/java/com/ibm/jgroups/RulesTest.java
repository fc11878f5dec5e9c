/*
 * Checks, without a cluster, how LockTest.parseArguments reads name=value arguments and how
 * LockManager.setProperties applies its three lockManager settings, reading the resulting values
 * back through ClusterJobsTest.setting.
 */
package com.ibm.jgroups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The rules of LockTest's arguments and LockManager's settings.
 */
public class RulesTest {

	@Test
	void argumentsAreReadByTheirExactNames() {
		LockTest test = new LockTest();
		// THREADS=9 leaves the thread count at 1, needKillThread=yes does not set the flag, and
		// "7" has no '='; the secondsToRunTest check only bounds the value to 60 to 300.
		test.parseArguments(new String[] { "instances=3", "THREADS=9", "SecondsToRunTest=RANDOM", "needKillThread=yes",
				"sleepSecondsAfterTests=2", "7" });
		assertEquals(3, test.numberOfTests);
		assertEquals(1, test.numberOfThreads);
		assertTrue(test.secondsToRunTest >= 60 && test.secondsToRunTest <= 300, "RANDOM gave " + test.secondsToRunTest);
		assertFalse(test.needKillThread);
		assertEquals(2, test.sleepSecondsAfterTests);
	}

	@Test
	void settingsKeepTheirRulesForMissingIllegalAndNonNumericValues() throws Exception {
		// Empty properties give the values 7200000, 300000 and 1.
		LockManager.setProperties(new Properties());
		assertSettings("7200000", "300000", "1");

		// A wait period of -5 falls back to 7200000 and 0 attempts to 1, while a timeout of -1 is
		// kept.
		LockManager.setProperties(settings("-5", "-1", "0"));
		assertSettings("7200000", "-1", "1");
		// A timeout of 0 gives 300000 again, unlike -1.
		LockManager.setProperties(settings("1000", "0", "3"));
		assertSettings("1000", "300000", "3");

		// Parsing stops at the value that is not a number: the values after it stay as they were
		LockManager.setProperties(settings("2000", "ten", "4"));
		// 2000 is taken; the 300000 and 3 remain from the previous call, and the 4 is never read.
		assertSettings("2000", "300000", "3");
	}

	private static Properties settings(String waitPeriod, String timeout, String maxLockAttempts) {
		Properties props = new Properties();
		props.setProperty("lockManager.defaultWaitPeriod", waitPeriod);
		props.setProperty("lockManager.defaultTimeout", timeout);
		props.setProperty("lockManager.maxLockAttempts", maxLockAttempts);
		return props;
	}

	private static void assertSettings(String waitPeriod, String timeout, String maxLockAttempts) throws Exception {
		assertEquals(waitPeriod, ClusterJobsTest.setting("DEFAULT_WAIT_PERIOD"));
		assertEquals(timeout, ClusterJobsTest.setting("DEFAULT_TIMEOUT"));
		assertEquals(maxLockAttempts, ClusterJobsTest.setting("DEFAULT_MAX_LOCK_ATTEMPTS"));
	}
}
