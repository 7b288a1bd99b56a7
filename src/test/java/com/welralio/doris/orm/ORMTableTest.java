/*
 * Tests the ORM layer against the test database: binding an annotated class is expected to create
 * its table with a SQL type per field, save inserts a row or updates the one with the same key,
 * saveAll writes a batch, queries load rows back into objects and delete removes by primary key.
 * Every call runs synchronously and its future goes through done, so a result that is not ready
 * fails at once.
 */
package com.welralio.doris.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welralio.doris.DB;
import com.welralio.doris.orm.annotation.Column;
import com.welralio.doris.orm.annotation.ForeignKey;
import com.welralio.doris.orm.annotation.Table;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ORMTableTest {
	enum Kind { A, B }

	@Table(name = "o_all")
	public static class AllTypes extends ORM {
		/**
		 * A random id makes each new AllTypes a separate row; its column is expected as
		 * varchar(36), the length of a UUID's text form.
		 */
		@Column(name = "id", primary = true) UUID id = UUID.randomUUID();
		@Column(name = "b") Boolean b = true;
		@Column(name = "bt") Byte bt = 7;
		@Column(name = "s") Short s = 300;
		@Column(name = "i") int i = 70000;
		/**
		 * 1L << 40 is 1099511627776, beyond int range, so the round trip shows the value is kept
		 * as a long.
		 */
		@Column(name = "l") Long l = 1L << 40;
		@Column(name = "d") Double d = 2.5;
		@Column(name = "f") Float f = 0.1f;
		@Column(name = "c") Character c = 'a';
		@Column(name = "name", length = 8) String name = "first";
		@Column(name = "text") String text = "long text";
		@Column(name = "at") LocalDateTime at = LocalDateTime.of(2024, 2, 29, 13, 45, 10);
		@Column(name = "kind") Kind kind = Kind.B;
		@Column(name = "tags") List<String> tags = List.of("x", "y");
		/**
		 * Marked as a relationship, this field is expected to get no column and is skipped by
		 * assertSameFields.
		 */
		@Relationship(type = Relationship.Type.ONE_TO_MANY) @Column(name = "friends") List<String> friends;
	}

	/** Loaded without a no-argument constructor. */
	@Table(name = "o_item")
	public static class Item extends ORM {
		@Column(name = "id", primary = true) int id;
		@Column(name = "label", length = 16) String label;

		Item(int id, String label) {
			this.id = id;
			this.label = label;
		}
	}

	@Table(name = "o_child")
	public static class Child extends ORM {
		@Column(name = "id", primary = true) int id = 1;
		/**
		 * Points at Item 3, so once a Child is saved, deleting that Item is expected to fail.
		 */
		@ForeignKey(table = Item.class, name = "id") @Column(name = "item") int item = 3;
	}

	enum Level {
		LOW, HIGH;
		@Override
		public String toString() {
			// toString differs from name(), so the stored text shows which one the ORM writes.
			return name().toLowerCase();
		}
	}

	@Table(name = "o_ranked")
	public static class Ranked extends ORM {
		@Column(name = "id", primary = true) UUID id = UUID.randomUUID();
		/**
		 * A second primary field makes the key span id and level.
		 */
		@Column(name = "level", primary = true) Level level = Level.HIGH;
		@Column(name = "kind") Kind kind;
	}

	record Money(long cents) { }

	@Table(name = "o_price")
	public static class Price extends ORM {
		@Column(name = "id", primary = true) int id = 1;
		/**
		 * Money has no built-in mapping; customMutatorGivesColumnTypeAndConversions registers one
		 * before binding this class.
		 */
		@Column(name = "amount") Money amount = new Money(1999);
	}

	@Table(name = "o_json")
	public static class Json extends ORM {
		@Column(name = "id", primary = true) int id = 1;
		@Column(name = "tags") List<String> tags = List.of("x");
	}

	public static class NoTable extends ORM { }

	@Table(name = "o_bad")
	public static class EnumLength extends ORM {
		/**
		 * A length on an enum column is expected to make bind throw IllegalArgumentException.
		 */
		@Column(name = "kind", length = 4) Kind kind;
	}

	@Table(name = "o_unbound")
	public static class Unbound extends ORM { }

	static ORMTable<AllTypes> all;
	static ORMTable<Item> items;

	@BeforeAll
	static void bind() throws Exception {
		DB.enable();
		// Dropped before any bind so each bind starts from no table; classes bound inside tests
		// are listed too, since their tests save rows.
		DB.drop("o_all", "o_child", "o_item", "o_ranked", "o_price", "o_json");
		// AllTypes gets a Gson because its List column needs one; Json, bound without it, is
		// expected not to save.
		all = ORMTable.bind(DB.POOL, AllTypes.class, new Gson());
		items = ORMTable.bind(DB.POOL, Item.class);
	}

	/** Synchronous calls resolve before they return; one that did not fails here instead of hanging. */
	static <V> V done(ListenableFuture<V> future) throws Exception {
		// A future that completed with a failure throws ExecutionException here, which some tests
		// expect.
		return Futures.getDone(future);
	}

	static <T> List<T> load(ORMTable<T> table) {
		List<T> loaded = new ArrayList<>();
		// execute(false) is expected to have called forEach for every row by the time it returns,
		// so the list is complete.
		table.query().all().forEach((o, i) -> loaded.add(o)).execute(false);
		return loaded;
	}

	/**
	 * Compares every declared field except relationship ones, so the unset friends list takes no
	 * part.
	 */
	static void assertSameFields(Object expected, Object actual) throws IllegalAccessException {
		for (Field f : expected.getClass().getDeclaredFields())
			if (f.getAnnotation(Relationship.class) == null)
				assertEquals(f.get(expected), f.get(actual), f.getName());
	}

	@Test
	void bindGivesEachFieldItsSqlType() throws Exception {
		Map<String, String> columns = DB.columns("o_all");
		assertEquals("varchar(36) NO PRI", columns.get("id"));
		assertEquals("int(11) NO", columns.get("i"));
		assertEquals("char(1) YES", columns.get("c"));
		assertEquals("varchar(8) YES", columns.get("name"));
		assertEquals("text YES", columns.get("text"));
		assertEquals("enum('A','B') YES", columns.get("kind"));
		assertEquals("text YES", columns.get("tags"));
		// id through tags make fourteen columns; a fifteenth would mean friends got one.
		assertEquals(14, columns.size());
	}

	@Test
	void saveStoresEveryTypeAndUpdatesTheRow() throws Exception {
		AllTypes saved = new AllTypes();
		assertTrue(done(saved.save(false)));
		assertSameFields(saved, load(all).get(0));

		// Saving again with the same id must update the row, not add a second one.
		saved.name = "second";
		assertTrue(done(saved.save(false)));
		List<AllTypes> loaded = load(all);
		assertEquals(1, loaded.size());
		assertEquals("second", loaded.get(0).name);
	}

	@Test
	void loadsSavesInBatchAndDeletes() throws Exception {
		done(items.saveAll(List.of(new Item(1, "one"), new Item(2, "two"), new Item(3, "three")), false));
		assertEquals(3, load(items).size());

		List<String> labels = new ArrayList<>();
		// The expected labels require first(2) to yield only the row with id 2 and get(3) the row
		// with id 3.
		items.query().first(2).forEach((o, i) -> labels.add(o.label)).execute(false);
		items.query().get(3).forEach((o, i) -> labels.add(o.label)).execute(false);
		assertEquals(List.of("two", "three"), labels);

		String tooLong = "longer than sixteen";
		// The label is 19 characters against a length of 16: save is expected to complete with
		// false, while saveAll's future fails.
		assertFalse(done(new Item(4, tooLong).save(false)));
		assertThrows(ExecutionException.class, () -> done(items.saveAll(List.of(new Item(4, tooLong)), false)));

		ORMTable.bind(DB.POOL, Child.class);
		assertTrue(done(new Child().save(false)));
		// Child 1 still references Item 3, so this delete is refused and returns false.
		assertFalse(done(new Item(3, "three").delete(false)));

		assertTrue(done(new Item(1, "one").delete(false)));
		items.query().remove(2).execute(false);
		List<Item> left = load(items);
		assertEquals(1, left.size());
		assertEquals("three", left.get(0).label);
	}

	@Test
	void enumsAreStoredByNameAndADeleteWithAnUnreadableKeyRemovesNothing() throws Exception {
		ORMTable<Ranked> ranked = ORMTable.bind(DB.POOL, Ranked.class);
		Ranked first = new Ranked(), second = new Ranked();
		assertTrue(done(first.save(false)));
		done(ranked.saveAll(List.of(second), false));
		List<Ranked> loaded = load(ranked);
		assertEquals(Level.HIGH, loaded.get(0).level);
		assertNull(loaded.get(1).kind);

		// With part of the composite key null, the delete completes with false and both rows
		// remain.
		second.id = null;
		assertFalse(done(second.delete(false)));
		assertEquals(2, load(ranked).size());
		assertTrue(done(first.delete(false)));
		assertEquals(1, load(ranked).size());
	}

	@Test
	void customMutatorGivesColumnTypeAndConversions() throws Exception {
		// Registered before bind, so bind picks up BIGINT, which the database reports as
		// bigint(20).
		ORMRegistry.addMutator(Money.class, new ORMRegistry.SQLMutator<Money>() {
			@Override
			public void applyToField(ORMField field) {
				field.sqlType = "BIGINT";
			}
			@Override
			public Money fromSQL(ResultSet result, String key) throws SQLException {
				return new Money(result.getLong(key));
			}
			@Override
			public Object toSQL(Money value) {
				return value.cents();
			}
		});
		ORMTable<Price> prices = ORMTable.bind(DB.POOL, Price.class);
		assertEquals("bigint(20) YES", DB.columns("o_price").get("amount"));
		assertTrue(done(new Price().save(false)));
		assertEquals(new Money(1999), load(prices).get(0).amount);
	}

	@Test
	void rejectsWhatItCannotMap() throws Exception {
		// Fetching with no key or removing with an empty key array is expected to throw at once.
		assertThrows(RuntimeException.class, () -> items.query().get());
		assertThrows(RuntimeException.class, () -> items.query().remove(new Object[0]));
		assertThrows(RuntimeException.class, () -> ORMTable.bind(DB.POOL, NoTable.class));
		assertThrows(IllegalArgumentException.class, () -> ORMTable.bind(DB.POOL, EnumLength.class));
		assertThrows(RuntimeException.class, () -> new Unbound().save(false));

		ORMTable<Json> json = ORMTable.bind(DB.POOL, Json.class);
		// Json is bound without a Gson, and saving its List column is expected to fail.
		assertFalse(done(new Json().save(false)));
		assertThrows(ExecutionException.class, () -> done(json.saveAll(List.of(new Json()), false)));
	}
}
