package com.welralio.doris.orm;

import com.welralio.doris.Doris;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * An object to be mapped to an SQL DB.
 */
public abstract class ORM {
	/**
	 * Resolved lazily on first save or delete, so the table only has to be bound before first use,
	 * not before construction.
	 */
	private ORMTable<?> _table = null;
	
	/**
	 * Update or insert this object into the database.
	 */
	public ListenableFuture<Boolean> save(boolean async) {
		if(_table == null) _table = Doris.inst().getMapping(this.getClass());
		// Thrown when no ORMTable.bind call registered this exact runtime class; a subclass of a
		// bound class does not match.
		if(_table == null) throw new RuntimeException("Unknown ORM mapping for that object.");
		return _table.save(this, async);
	}
	
	/**
	 * Delete this object from the database.
	 */
	public ListenableFuture<Boolean> delete(boolean async) {
		if(_table == null) _table = Doris.inst().getMapping(this.getClass());
		if(_table == null) throw new RuntimeException("Unknown ORM mapping for that object.");
		return _table.delete(this, async);
	}
}
