/*
 * Tests TableManager directly: creating tables with primary, index, unique, auto-increment and
 * foreign keys, then inserting, batch inserting, selecting, updating and removing rows through its
 * query builder, and finally its errors and its retries on a failing statement.
 */
package com.welralio.doris.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.welralio.doris.DB;
import com.welralio.doris.orm.annotation.ForeignKey;
import com.welralio.doris.query.InsertQuery;
import com.welralio.doris.query.QueryBuilder;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TableManagerTest {
	@BeforeAll
	static void enable() throws Exception {
		DB.enable();
		DB.drop("t_keys", "t_parent", "t_raw");
	}

	@Test
	void createsTableWithItsKeys() throws Exception {
		new TableManager(DB.POOL, "t_parent").primary("id", "INT NOT NULL").create();
		// Read from the expected DDL, the four flags are primary, index, unique and auto
		// increment, in that order.
		TableManager tm = new TableManager(DB.POOL, "t_keys")
				.column("id", "INT NOT NULL", true, false, false, true)
				.column("name", "VARCHAR(16)", false, true, false, false)
				.column("code", "VARCHAR(8)", false, false, true, false)
				.column("parent", "INT")
				.foreign("parent", "t_parent", "id", ForeignKey.Trigger.CASCADE, ForeignKey.Trigger.SET_NULL)
				.create();
		assertTrue(tm.isReady());

		String ddl = DB.showCreate("t_keys");
		assertTrue(ddl.contains("`id` int(11) NOT NULL AUTO_INCREMENT"), ddl);
		assertTrue(ddl.contains("PRIMARY KEY (`id`)"), ddl);
		// Index names are expected as i_ or u_, the column and a running number: 1 for name, 2 for
		// code.
		assertTrue(ddl.contains("KEY `i_name_1` (`name`)"), ddl);
		assertTrue(ddl.contains("UNIQUE KEY `u_code_2` (`code`)"), ddl);
		// The first trigger passed to foreign appears as ON UPDATE, the second as ON DELETE.
		assertTrue(ddl.contains("FOREIGN KEY (`parent`) REFERENCES `t_parent` (`id`) ON DELETE SET NULL ON UPDATE CASCADE"), ddl);
	}

	@Test
	void insertsSelectsUpdatesAndRemovesRows() throws Exception {
		TableManager tm = new TableManager(DB.POOL, "t_raw").primary("id", "INT NOT NULL").column("v", "INT").create();
		List<Integer> counts = new ArrayList<>();
		tm.query().insert().values("id", 1, "v", 10).build().callback((s, c) -> counts.add(c)).execute(false);
		InsertQuery<ResultSet> batch = tm.query().insert();
		for (int i = 2; i <= 4; i++)
			batch.values("id", i, "v", i * 10).addBatch();
		batch.build().execute(false);

		List<Integer> ids = new ArrayList<>();
		// v > 10 matches ids 2, 3 and 4; descending order with limit 2 leaves 4 then 3, and
		// forEach gets the ResultSet to walk itself.
		tm.query().select().where("v", QueryMethod.GREATER, 10).orderDESC("id").limit(2).build()
				.forEach((r, i) -> { while (r.next()) ids.add(r.getInt("id")); }).execute(false);
		assertEquals(List.of(4, 3), ids);

		AtomicBoolean empty = new AtomicBoolean();
		// With no row matching, onEmpty runs and forEach must not.
		tm.query().select().where("v", 99).build().onEmpty(() -> empty.set(true)).forEach((r, i) -> fail("no row matches")).execute(false);
		assertTrue(empty.get());

		tm.query().update().set("v", 0).where("v", QueryMethod.LESS_EQUALS, 20).build().callback((s, c) -> counts.add(c)).execute(false);
		tm.query().remove(1).callback((s, c) -> counts.add(c)).execute(false);
		// Affected counts: one for the insert, two for the update of ids 1 and 2 (v 10 and 20),
		// and one for remove(1).
		assertEquals(List.of(1, 2, 1), counts);
	}

	@Test
	void rejectsBadQueriesAndRetriesFailingStatements() {
		TableManager tm = new TableManager(DB.POOL, "t_parent").primary("id", "INT NOT NULL").create();
		assertThrows(RuntimeException.class, () -> tm.query().get());
		assertThrows(RuntimeException.class, () -> tm.query().remove(new Object[0]));
		assertThrows(RuntimeException.class, () -> tm.query().all().execute(false));
		// An unknown pool id makes create throw.
		assertThrows(IllegalArgumentException.class, () -> new TableManager("nosuch", "t_none").create());

		AtomicInteger finished = new AtomicInteger();
		tm.query().insert().values("nosuch", 1).build().onFinished(finished::incrementAndGet).execute(false);
		// The bad column fails every attempt, and onFinished runs once per attempt,
		// CONNECTION_TRIES times.
		assertEquals(QueryBuilder.CONNECTION_TRIES, finished.get());
	}
}
