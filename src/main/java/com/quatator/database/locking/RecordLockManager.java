package com.quatator.database.locking;

import com.quatator.database.DBCloseObjectMgr;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.DatabaseKey;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.utils.AppProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Record locks in table <code>${db_table_prefix}record_lock</code>. Every owner (a session) that
 * asks for the lock of a record gets a lock record; the first one holds the lock (locked = 1),
 * the others only track the record (locked = 0) until the holder's lock is released or expires.
 * A lock record expires when it was not renewed within the lock time. Lock records are written
 * and committed on a connection of their own, apart from the caller's unit of work.
 */
public class RecordLockManager implements IResourceDestroyer {

	private static final Logger logger = LoggingManager.getLogger(RecordLockManager.class.getPackage().getName());

	/** The property with the lock time of work items, in seconds. */
	public static final String DEFAULT_LOCK_TIME_PROPERTY = "work_item_record_lock_time_in_seconds";

	/** The lock time when the property is not set: 30 minutes. */
	public static final int DEFAULT_LOCK_TIME_IN_SECONDS = 1800;

	private static final String COLUMNS = "lock_key, owner_id, user_id, user_name, locked, lock_time";
	private static final String DELETE_EXPIRED_OF_KEY = "DELETE FROM ${db_table_prefix}record_lock WHERE lock_key = ? AND lock_time < ?";
	private static final String DELETE_EXPIRED = "DELETE FROM ${db_table_prefix}record_lock WHERE lock_time < ?";
	private static final String DELETE_OF_OWNER = "DELETE FROM ${db_table_prefix}record_lock WHERE owner_id = ?";
	private static final String SELECT_FOR_UPDATE = "SELECT owner_id, locked FROM ${db_table_prefix}record_lock WHERE lock_key = ? FOR UPDATE";
	private static final String SELECT_TRACKERS = "SELECT " + COLUMNS
			+ " FROM ${db_table_prefix}record_lock WHERE lock_key = ? AND lock_time >= ? ORDER BY lock_time, owner_id";
	private static final String INSERT = "INSERT INTO ${db_table_prefix}record_lock (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?)";
	private static final String UPDATE = "UPDATE ${db_table_prefix}record_lock SET user_id = ?, user_name = ?, locked = ?, lock_time = ?"
			+ " WHERE lock_key = ? AND owner_id = ?";

	private final int lockTimeInSeconds;
	private final DatabaseResourceAgent readAgent;

	/**
	 * Creates a manager with the work item lock time.
	 */
	public RecordLockManager() {
		this(DEFAULT_LOCK_TIME_PROPERTY, null);
	}

	/**
	 * @param lockTimePropertyName the property with the lock time in seconds (30 minutes when not set)
	 * @param dra the agent that lock records are read through, or null
	 */
	public RecordLockManager(String lockTimePropertyName, DatabaseResourceAgent dra) {
		this(AppProperties.getAppProperties().getIntProperty(lockTimePropertyName, DEFAULT_LOCK_TIME_IN_SECONDS), dra);
	}

	/**
	 * @param lockTimeInSeconds the lock time in seconds; zero or less switches locking off
	 * @param dra the agent that lock records are read through, or null
	 */
	public RecordLockManager(int lockTimeInSeconds, DatabaseResourceAgent dra) {
		this.lockTimeInSeconds = lockTimeInSeconds;
		this.readAgent = dra;
	}

	/**
	 * @return true when locks are taken: the lock time is positive
	 */
	public boolean lockingIsActive() {
		return lockTimeInSeconds > 0;
	}

	private Timestamp expiryLimit(long now) {
		return new Timestamp(now - lockTimeInSeconds * 1000L);
	}

	private static String sql(String text) {
		return DatabaseAgent.databaseNormalizeSQLStatement(text);
	}

	/**
	 * Takes or renews the lock of a record for an owner. When another owner holds a lock that has
	 * not expired, the owner gets a tracking record instead (locked = 0).
	 *
	 * @param key the record key
	 * @param owner the owner (session)
	 * @param userId the user of the owner
	 * @param userName the full name of the user
	 * @return the owner's lock record
	 * @throws RecordLockedException if another session changes the lock at the same time
	 * @throws APException if the lock cannot be written
	 */
	public RecordLock acquireLock(DatabaseKey key, Id owner, Id userId, String userName) throws APException {
		String lockKey = key.toString();
		long now = System.currentTimeMillis();
		Timestamp lockTime = new Timestamp(now);
		DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
		try {
			dra.getConnection(false);
			PreparedStatement delete = dra.getPreparedStatement(sql(DELETE_EXPIRED_OF_KEY));
			delete.setString(1, lockKey);
			delete.setTimestamp(2, expiryLimit(now));
			delete.executeUpdate();

			PreparedStatement select = dra.getPreparedStatement(sql(SELECT_FOR_UPDATE));
			select.setString(1, lockKey);
			ResultSet rs = dra.executeQuery(select);
			boolean lockedByOther = false;
			boolean ownRecord = false;
			while (rs.next()) {
				if (owner.asString().equals(rs.getString(1))) {
					ownRecord = true;
				} else if (rs.getInt(2) == 1) {
					lockedByOther = true;
				}
			}
			int locked = lockedByOther ? 0 : 1;
			PreparedStatement write;
			if (ownRecord) {
				write = dra.getPreparedStatement(sql(UPDATE));
				write.setString(1, userId.asString());
				write.setString(2, userName);
				write.setInt(3, locked);
				write.setTimestamp(4, lockTime);
				write.setString(5, lockKey);
				write.setString(6, owner.asString());
			} else {
				write = dra.getPreparedStatement(sql(INSERT));
				write.setString(1, lockKey);
				write.setString(2, owner.asString());
				write.setString(3, userId.asString());
				write.setString(4, userName);
				write.setInt(5, locked);
				write.setTimestamp(6, lockTime);
			}
			write.executeUpdate();
			dra.commit(this);
			logger.fine("Lock of " + lockKey + (locked == 1 ? " held by " : " tracked by ") + owner);
			return new RecordLock(lockKey, owner, userId, userName, locked, lockTime);
		} catch (SQLException ex) {
			dra.rollback(this);
			throw failure("Cannot acquire the lock of " + lockKey, ex);
		} finally {
			dra.closeDatabaseResources(this);
		}
	}

	/**
	 * Lists the lock records of a record that have not expired, oldest first.
	 *
	 * @param key the record key
	 * @return the lock records
	 * @throws RecordLockedException if the lock records are being changed at the same time
	 * @throws APException if the lock records cannot be read
	 */
	public List<RecordLock> getTrackerRecords(DatabaseKey key) throws APException {
		String lockKey = key.toString();
		DatabaseResourceAgent dra = readAgent != null ? readAgent : new DatabaseResourceAgent(this);
		List<RecordLock> locks = new ArrayList<RecordLock>();
		PreparedStatement select = null;
		ResultSet rs = null;
		try {
			Connection connection = dra.getConnection(true);
			select = connection.prepareStatement(sql(SELECT_TRACKERS));
			select.setString(1, lockKey);
			select.setTimestamp(2, expiryLimit(System.currentTimeMillis()));
			rs = select.executeQuery();
			while (rs.next()) {
				locks.add(new RecordLock(rs.getString(1), new Id(rs.getString(2)), new Id(rs.getString(3)), rs.getString(4),
						rs.getInt(5), rs.getTimestamp(6)));
			}
			return locks;
		} catch (SQLException ex) {
			throw failure("Cannot read the locks of " + lockKey, ex);
		} finally {
			DBCloseObjectMgr.closeResultSet(rs);
			DBCloseObjectMgr.closeStatement(select);
			if (readAgent == null) {
				dra.closeDatabaseResources(this);
			}
		}
	}

	/**
	 * Releases every lock record of an owner, e.g. when its session ends.
	 *
	 * @param owner the owner (session)
	 * @throws APException if the lock records cannot be deleted
	 */
	public void releaseLocks(Id owner) throws APException {
		int count = delete(DELETE_OF_OWNER, owner.asString(), null);
		logger.finer(count + " lock records released for " + owner);
	}

	/**
	 * Releases the lock records that have expired.
	 *
	 * @throws APException if the lock records cannot be deleted
	 */
	@Override
	public void release() throws APException {
		if (lockingIsActive()) {
			int count = delete(DELETE_EXPIRED, null, expiryLimit(System.currentTimeMillis()));
			logger.fine(count + " expired lock records released");
		}
	}

	private int delete(String text, String value, Timestamp limit) throws APException {
		DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
		try {
			dra.getConnection(true);
			PreparedStatement delete = dra.getPreparedStatement(sql(text));
			if (value != null) {
				delete.setString(1, value);
			} else {
				delete.setTimestamp(1, limit);
			}
			return delete.executeUpdate();
		} catch (SQLException ex) {
			throw failure("Cannot release lock records", ex);
		} finally {
			dra.closeDatabaseResources(this);
		}
	}

	private static APException failure(String message, SQLException ex) {
		String state = ex.getSQLState();
		// 40xxx: deadlock or serialization failure, 23xxx: a concurrent insert of the same lock
		if (state != null && (state.startsWith("40") || state.startsWith("23"))) {
			return new RecordLockedException(message + ": it is being changed by another session", ex);
		}
		return new APException(message, ex);
	}
}
