/*
 * Plugin entry point that keeps the single running instance, the map from bound classes to their
 * ORM tables, and a counter of pending async queries. Shutdown waits on that counter, and the JDK
 * Unsafe object is looked up and cached on first request.
 */
package com.welralio.doris;

import com.welralio.doris.orm.ORMTable;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.java.JavaPlugin;

import sun.misc.Unsafe;

public class Doris extends JavaPlugin {
	private static Doris instance;
	public static Doris inst() {
		return instance;
	}

	public final Map<Class<?>, ORMTable<?>> ormMappings = new HashMap<>();
	public <T>ORMTable<T> getMapping(Class<T> object) {
		return (ORMTable<T>) ormMappings.get(object);
	}

	public AtomicInteger waitingAsync = new AtomicInteger(0);

	private static Unsafe unsafe;
	
	@Override
	public void onEnable() {
		instance = this;
	}

	@Override
	public void onDisable() {
		// Polls once a second while the counter is above zero, so shutdown blocks until every
		// counted query finishes.
		while(waitingAsync.get() > 0) {
			getLogger().info("Waiting for " + waitingAsync.get() + " queries to complete.");
			try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
		}
		getLogger().info(waitingAsync.get() + " queries waiting. Continuing shutdown.");
	}

	@SuppressWarnings("restriction")
	public static Unsafe unsafe() {
		// If the reflective lookup fails, the stack trace is printed and null is returned.
		if(unsafe == null) {
			try {
				Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
				theUnsafe.setAccessible(true);
				return unsafe = (Unsafe) theUnsafe.get(null);
			} catch (NoSuchFieldException | IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return unsafe;
	}
}
