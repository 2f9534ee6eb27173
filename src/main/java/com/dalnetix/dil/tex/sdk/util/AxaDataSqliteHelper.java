package com.dalnetix.dil.tex.sdk.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dalnetix.dil.tex.sdk.model.FixBattery;
import com.dalnetix.dil.tex.sdk.model.FixLocation;
import com.dalnetix.dil.tex.sdk.model.FixMotionComponent;
import com.dalnetix.dil.tex.sdk.model.FixObd2;
import com.dalnetix.dil.tex.sdk.model.FixTriggeredEvent;
import com.dalnetix.dil.tex.sdk.model.ProcessingQueue;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Opens the SDK database through OrmLite and empties every table on any version change, so
 * nothing survives a schema bump.
 */
public class AxaDataSqliteHelper extends OrmLiteSqliteOpenHelper {

	// name of the database file
	private static final String DB_NAME = "axadata.db";
	// database version 3 (processing queue)
	private static final int DB_V3_PROCESS_QUEUE = 3;
	// current database version
    private static final int DB_VERSION_CURRENT = DB_V3_PROCESS_QUEUE;
    /* context of the application */
    private Context mContext;

	/* DAO for the processing queue table */
	private Dao<ProcessingQueue, Integer> mQueueDao = null;
	/* DAO for the location fix table */
	private Dao<FixLocation, Integer> mLocationDao = null;
	/* DAO for the motion fix table */
	private Dao<FixMotionComponent, Integer> mMotionDao = null;
	/* DAO for the triggered events table */
	private Dao<FixTriggeredEvent, Integer> mTriggeredDao = null;
	/* DAO for the OBD2 data table */
	private Dao<FixObd2, Integer> mObd2Dao = null;
	/* DAO for the battery data table */
	private Dao<FixBattery, Integer> mBatteryDao = null;


	/**
	 * Creates a helper object to create and access SQLite tables
	 *
	 * @param context context of the application
	 */
	public AxaDataSqliteHelper(Context context) {
		// The null cursor factory means the default cursors are used. Raising DB_VERSION_CURRENT
		// makes existing installs go through onUpgrade, which discards all stored rows.
		super(context, DB_NAME, null, DB_VERSION_CURRENT);
		this.mContext = context;
	}

	/**
	 * This is called when the database is first created and this is where we instantiate all of the
	 * tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// Any SQLException is only printed, so a failure partway leaves the tables created before
		// it in place and the rest missing.
		try {
			TableUtils.createTable(connectionSource, ProcessingQueue.class);
			TableUtils.createTable(connectionSource, FixLocation.class);
			TableUtils.createTable(connectionSource, FixMotionComponent.class);
			TableUtils.createTable(connectionSource, FixTriggeredEvent.class);
			TableUtils.createTable(connectionSource, FixObd2.class);
			TableUtils.createTable(connectionSource, FixBattery.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This is called when the database has a higher version number. Every table is dropped and
	 * created again, empty.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// The tables are replaced in the database being opened, which the helper and every DAO
		// keep using; a file deleted under it would take their writes with it.
		try {
			TableUtils.dropTable(connectionSource, ProcessingQueue.class, true);
			TableUtils.dropTable(connectionSource, FixLocation.class, true);
			TableUtils.dropTable(connectionSource, FixMotionComponent.class, true);
			TableUtils.dropTable(connectionSource, FixTriggeredEvent.class, true);
			TableUtils.dropTable(connectionSource, FixObd2.class, true);
			TableUtils.dropTable(connectionSource, FixBattery.class, true);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		onCreate(db, connectionSource);
	}

	/**
	 * This is called when the database has a lower version number. Every table is dropped and
	 * created again, empty.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		// Without this override, SQLiteOpenHelper's default downgrade throws. Here a downgrade is
		// handled the same way as an upgrade, on the database being opened.
		onUpgrade(sqLiteDatabase, new AndroidConnectionSource(sqLiteDatabase), oldVersion, newVersion);
	}

	/**
	 * Get the location dao.
	 *
	 * @return the dao
	 */
	public Dao<FixLocation, Integer> getLocationDao() throws SQLException {
		// Each DAO is built on first request and cached in its field. Later calls return the same
		// instance, and getDao may throw SQLException.
		if ( null == mLocationDao ) {
			mLocationDao = getDao(FixLocation.class);
		}
		return mLocationDao;
	}

	/**
	 * Get the motion component dao.
	 *
	 * @return the dao
	 */
	public Dao<FixMotionComponent, Integer> getMotionDao() throws SQLException {
		if ( null == mMotionDao ) {
			mMotionDao = getDao(FixMotionComponent.class);
		}
		return mMotionDao;
	}

	/**
	 * Get the triggered event dao.
	 *
	 * @return the dao
	 */
	public Dao<FixTriggeredEvent, Integer> getTriggeredDao() throws SQLException {
		if ( null == mTriggeredDao ) {
			mTriggeredDao = getDao(FixTriggeredEvent.class);
		}
		return mTriggeredDao;
	}

	/**
	 * Get the OBD2 component dao.
	 *
	 * @return the dao
	 */
	public Dao<FixObd2, Integer> getObd2Dao() throws SQLException {
		if ( null == mObd2Dao ) {
			mObd2Dao = getDao(FixObd2.class);
		}
		return mObd2Dao;
	}

	/**
	 * Get the battery component dao.
	 *
	 * @return the dao
	 */
	public Dao<FixBattery, Integer> getBatteryDao() throws SQLException {
		if ( null == mBatteryDao ) {
			mBatteryDao = getDao(FixBattery.class);
		}
		return mBatteryDao;
	}

	/**
	 * Get the process queue component dao.
	 *
	 * @return the dao
	 */
	public Dao<ProcessingQueue, Integer> getProcessingQueueDao() throws SQLException {
		if ( null == mQueueDao ) {
			mQueueDao = getDao(ProcessingQueue.class);
		}
		return mQueueDao;
	}
}
