package com.welralio.doris.query;

import com.welralio.doris.Doris;
import com.welralio.doris.sql.QueryCallback;
import com.welralio.doris.sql.TableManager;
import com.welralio.doris.sql.column.Column;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * QueryBuilder is constructed here and executed via execute().
 * <br><br>
 * callback -- QueryCallback used when the statement has been executed successfully.
 * forEach -- QueryCallback used to operate on each row in the result set.
 * onEmpty -- Runnable used when the result set's row count is 0.
 * onFinished -- Runnable used when the statement execution has finished successfully or unsuccessfully.
 */
public abstract class QueryBuilder<T> {
	/**
	 * Total number of attempts, including the first one.
	 */
	public static final int CONNECTION_TRIES = 3;
	public static final long RECONNECT_DELAY = 500L;
	
	protected final TableManager TM;
	
	private final String tableQuery;
	private final String callingClass;
	
	public QueryBuilder(TableManager tm, String tableQuery) {
		this.TM = tm;
		this.tableQuery = tableQuery;
		
		// Recorded when the builder is created, so log messages name the user code that built the
		// query.
		this.callingClass = QueryBuilder.getCallerClassName();
	}
	
	public static String getCallerClassName() { 
		StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
		// Starts at index 1 to skip getStackTrace itself. Returns the first frame that is outside
		// this library and outside java.lang.Thread.
		for (int i=1; i<stElements.length; i++) {
			StackTraceElement ste = stElements[i];
			if (ste.getClassName().indexOf("com.welralio.doris") != 0
					&& ste.getClassName().indexOf("java.lang.Thread") != 0) {
				return ste.getClassName()+" (Line: "+ste.getLineNumber()+")";
			}
		}
		return null;
	}
	
	/**
	 * Select all rows matching the first columns.
	 * @param values The values of the matching columns.
	 * @return The QueryBuilder.<T> instance.
	 */
	public QueryBuilder<T> get(Object... values) {
		return select(values).build();
	}
	
	/**
	 * Select the first row matching the first columns.
	 * @param values The values of the matching columns.
	 * @return The QueryBuilder.<T> instance.
	 */
	public QueryBuilder<T> first(Object... values) {
		return select(values).limit(1).build();
	}
	
	/**
	 * Create a select query with the id/values.
	 * @param values The values of the matching column ids.
	 * @return The SelectQuery<T> instance.
	 */
	public SelectQuery<T> select(Object... values) {
		// A call with no values would otherwise select or remove every row.
		if (values.length == 0) throw new RuntimeException("Cannot specify zero values.");
		SelectQuery<T> select = select();
		int i=0;
		// Values are matched to the columns in the order getColumns() returns them. Extra values
		// beyond the number of columns are ignored.
		for (Map.Entry<String, Column> entry : TM.getColumns()) {
			if (i >= values.length) break;
			select.where(entry.getKey(), values[i]);
			i++;
		}
		return select;
	}
	
	/**
	 * Update all matching statements for the table.
	 * @return The UpdateQuery<T> instance.
	 */
	public UpdateQuery<T> update() {
		return new UpdateQuery<T>(this, tableQuery);
	}
	
	/**
	 * Insert values into the table.
	 * @return The InsertQuery<T> instance.
	 */
	public InsertQuery<T> insert() {
		return new InsertQuery<T>(this, tableQuery);
	}
	
	/**
	 * Remove all matching statements from the table.
	 * @return The RemoveQuery<T> instance.
	 */
	public RemoveQuery<T> remove() {
		return new RemoveQuery<T>(this, tableQuery);
	}
	
	/**
	 * Remove all rows matching first columns.
	 * @param values A value for each columnn starting at the first.
	 * @return The QueryBuilder.<T> instance.
	 */
	public QueryBuilder<T> remove(Object... values) {
		if (values.length == 0) throw new RuntimeException("Cannot specify zero values.");
		RemoveQuery remove = remove();
		int i=0;
		for (Map.Entry<String, Column> entry : TM.getColumns()) {
			if (i >= values.length) break;
			remove.where(entry.getKey(), values[i]);
			i++;
		}
		return remove.build();
	}
	
	/**
	 * Queries have access and manipulation to their QueryBuilder.<T>.
	 */
	protected IQuery query;

	/**
	 * Does this statement return a result?
	 */
	private boolean returns;
	
	/** 
	 * The QueryCallback run once the statement has been executed.
	 * @see QueryCallback
	 */
	private QueryCallback<Statement> callback;
	
	/**
	 * Callback used to iterate over every row in the result set of the
	 * statement's execution.
	 */
	private QueryCallback<T> forEach;
	/**
	 * Set this callback to receive a call in the event that the
	 * statement was successful and execution returned no rows.
	 */
	private Runnable onEmpty;
	/**
	 * This callback is run after each execution attempt, whether it failed
	 * or passed.
	 */
	private Runnable onFinished;
	
	/**
	 * Select all rows in the table.
	 */
	public QueryBuilder<T> all() { return select().build(); }
	
	/**
	 * Setup the select query to specify variables to select.
	 * @return The SelectQuery<T> instance.
	 */
	public SelectQuery<T> select() {
		// Marks the builder as returning. Because this is a builder field, it stays set on the
		// builder after the query is built.
		returns = true;
		return new SelectQuery<T>(this, tableQuery);
	}
	
	/**
	 * Assign a callback to the query.
	 * @see QueryCallback
	 * @return The QueryBuilder.<T> instance.
	 */
	public QueryBuilder<T> callback(QueryCallback<Statement> callback) {
		this.callback = callback;
		return this;
	}
	public QueryBuilder<T> forEach(QueryCallback<T> forEach) {
		this.forEach = forEach;
		return this;
	}
	public QueryBuilder<T> onEmpty(Runnable onEmpty) {
		this.onEmpty = onEmpty;
		return this;
	}
	public QueryBuilder<T> onFinished(Runnable onFinished) {
		this.onFinished = onFinished;
		return this;
	}
	
	/**
	 * Execute the query; exceptions are handled inside the execution.
	 * @param async Should this run asynchronously?
	 */
	public void execute(boolean async) {
		if (async) {
			// The counter is raised before the thread starts, so waiters can see the query as
			// pending at once.
			Doris.inst().waitingAsync.incrementAndGet();
			new Thread(() -> {
				try {
					executeQuery();
				} finally {
					Doris.inst().waitingAsync.decrementAndGet();
				}
			}).start();
		} else executeQuery();
	}
	
	protected abstract void onEach(ResultSet result, QueryCallback<T> forEach) throws SQLException;
	
	/**
	 * The handle query function with connection and execution code,
	 * exceptions during execution are caught inside this function.
	 */
	private void executeQuery() {
		int tries = 0;
		boolean done = false;
		
		// A returning query with no callback would have its results discarded, so it is rejected
		// before any connection is opened.
		if (returns && callback == null && forEach == null && onEmpty == null && onFinished == null) {
			throw new RuntimeException("No callback set for returning query.");
		}

		PreparedStatement statement = null;
		ResultSet result = null;
		Integer count = null;

		// A new connection is taken on each attempt. tries is counted up in the condition, so
		// there are at most CONNECTION_TRIES attempts.
		while (!done && tries++ < CONNECTION_TRIES) {
			Connection connection = TM.getConnection();

			try {
				statement = connection.prepareStatement(query.getQuery());
				query.applyQuery(statement);
				
				// This check runs after applyQuery has already added batches, but before anything
				// is executed.
				if (returns && query.isBatch()) {
					throw new RuntimeException("Cannot batch a returning query.");
				}
				if (query.isBatch()) {
					statement.executeBatch();
				} else if (returns) {
					if (statement.execute()) {
						result = statement.getResultSet();
						count = 0;
						// This needs a scrollable result set. It moves to the last row to read the
						// row count, then rewinds so the result can be read from the start.
						if (result.last()) {
							count = result.getRow();
							result.beforeFirst();
						}
					}
				} else if (!returns) {
					// For non-returning queries, count is the number of rows affected.
					count = statement.executeUpdate();
				}
				done = true;

				// count is still null for batch queries and when execute() gave no result set.
				if (callback != null) callback.run(statement, count);
				if (result != null) {
					result.beforeFirst();
					// This consumes the first row. The cursor is rewound again before onEach so
					// that row is not skipped.
					if (!result.next()) {
						if (onEmpty != null) onEmpty.run();
					} else if (forEach != null) {
						result.beforeFirst();
						onEach(result, forEach);
					}
				}
			} catch (SQLException ex) {
				Doris.inst().getLogger().warning("Encountered an issue while executing query: " + query.getQuery() + " [" + callingClass + "]");
				ex.printStackTrace();
				if (tries < CONNECTION_TRIES) {
					Doris.inst().getLogger().info("Retrying connection...");
					try {
						Thread.sleep(RECONNECT_DELAY);
					} catch (InterruptedException e) {
						Doris.inst().getLogger().warning("Reconnect delay was interrupted.");
						// An interrupt ends the retries.
						done = true;
					}
				} else {
					Doris.inst().getLogger().severe("Maximum tries reached, giving up.");
				}
			} catch (Exception ex) {
				Doris.inst().getLogger().warning("Encountered an issue while executing query: " + query.getQuery() + " [" + callingClass + "]");
				ex.printStackTrace();
			} finally {
				if (result != null) try {
					result.close();
				} catch (SQLException e) { }
				if (statement != null) try {
					statement.close();
				} catch (SQLException e) { }
				if (connection != null) try {
					connection.close();
				} catch (SQLException e) { }
				// Runs after every attempt, so it can run up to CONNECTION_TRIES times.
				if (onFinished != null) onFinished.run();
			}
		}
	}
}
