/*
 * Checks that enabling makes the plug-in the instance Doris.inst() returns and that disabling
 * waits for queued async queries, even one whose thread throws.
 */
package com.welralio.doris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welralio.doris.sql.TableManager;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class DorisTest {
	@Test
	void enableMakesThePluginTheInstanceAndDisableWaitsForAsyncQueries() throws Exception {
		Doris doris = DB.enable();
		assertSame(doris, Doris.inst());

		DB.drop("t_doris");
		TableManager tm = new TableManager(DB.POOL, "t_doris").primary("id", "INT NOT NULL").create();
		AtomicBoolean finished = new AtomicBoolean();
		tm.query().all().onFinished(() -> {
			// The sleep keeps the query running when onDisable is called, so finished is true only
			// if onDisable waited.
			try { Thread.sleep(1500); } catch (InterruptedException e) { }
			finished.set(true);
		}).execute(true);

		doris.onDisable();
		assertTrue(finished.get());
		assertEquals(0, doris.waitingAsync.get());

		tm.query().all().execute(true); // a returning query with no callback throws in its thread
		// The second onDisable must still return, so the query that threw must not leave
		// waitingAsync raised.
		assertTimeoutPreemptively(Duration.ofSeconds(5), doris::onDisable);
	}
}
