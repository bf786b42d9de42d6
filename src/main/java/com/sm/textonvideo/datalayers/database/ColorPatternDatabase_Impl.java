/*
 * Provides the concrete Room database behind ColorPatternDatabase for two tables,
 * color_pattern_table and video_data_table, at schema version 1. createOpenHelper wires a
 * RoomOpenHelper delegate that creates, drops, validates and opens those tables, then hands that
 * callback to the configured SQLite open-helper factory. onOpen records the open database and
 * starts the invalidation tracker from createInvalidationTracker, which watches the same two
 * tables. clearAllTables empties both tables in one transaction, and textOnVideoAppDao lazily
 * builds a single TextOnVideoAppDao_Impl bound to this database.
 */
package com.sm.textonvideo.datalayers.database;

import androidx.room.InvalidationTracker;
import androidx.room.DatabaseConfiguration;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class ColorPatternDatabase_Impl extends ColorPatternDatabase {
  /**
   * Written once, under the lock in textOnVideoAppDao; volatile so a thread reading it outside the
   * lock sees a fully built DAO.
   */
  private volatile TextOnVideoAppDao _textOnVideoAppDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 goes to the delegate; the two strings after the delegate are the identity hash,
    // which must equal the value createAllTables writes into room_master_table, and a legacy hash
    // that RoomOpenHelper also accepts when checking an existing file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // These column definitions must match onValidateSchema exactly, or opening an existing
        // file fails validation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `color_pattern_table` (`colorPatternId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `color1` INTEGER NOT NULL, `color2` INTEGER NOT NULL, `color3` INTEGER NOT NULL, `color4` INTEGER NOT NULL, `color5` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `video_data_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `data` TEXT NOT NULL, `createdDate` INTEGER NOT NULL, `path` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the schema's identity hash so a later open can tell whether the file was built
        // from this schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1943561fbeb0a6757e281d7fe49ab607')");
      }

      // Used on destructive migration: both data tables are dropped, then each registered callback
      // is told through onDestructiveMigration.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `color_pattern_table`");
        _db.execSQL("DROP TABLE IF EXISTS `video_data_table`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set and the invalidation tracker initialised before any callback runs, so
        // callback code that queries the database or observes tables finds both ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Rebuilds the expected shape of each table and compares it with what TableInfo.read finds
        // on disk; the Column arguments are name, type, not-null flag and primary-key position (1
        // for the id, 0 for other columns), with no default value. Any difference returns an
        // invalid result whose message holds both shapes, and video_data_table is only checked
        // once color_pattern_table matches.
        final HashMap<String, TableInfo.Column> _columnsColorPatternTable = new HashMap<String, TableInfo.Column>(6);
        _columnsColorPatternTable.put("colorPatternId", new TableInfo.Column("colorPatternId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsColorPatternTable.put("color1", new TableInfo.Column("color1", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsColorPatternTable.put("color2", new TableInfo.Column("color2", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsColorPatternTable.put("color3", new TableInfo.Column("color3", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsColorPatternTable.put("color4", new TableInfo.Column("color4", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsColorPatternTable.put("color5", new TableInfo.Column("color5", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysColorPatternTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesColorPatternTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoColorPatternTable = new TableInfo("color_pattern_table", _columnsColorPatternTable, _foreignKeysColorPatternTable, _indicesColorPatternTable);
        final TableInfo _existingColorPatternTable = TableInfo.read(_db, "color_pattern_table");
        if (! _infoColorPatternTable.equals(_existingColorPatternTable)) {
          return new RoomOpenHelper.ValidationResult(false, "color_pattern_table(com.sm.textonvideo.datalayers.database.TblColorPattern).\n"
                  + " Expected:\n" + _infoColorPatternTable + "\n"
                  + " Found:\n" + _existingColorPatternTable);
        }
        final HashMap<String, TableInfo.Column> _columnsVideoDataTable = new HashMap<String, TableInfo.Column>(4);
        _columnsVideoDataTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoDataTable.put("data", new TableInfo.Column("data", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoDataTable.put("createdDate", new TableInfo.Column("createdDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoDataTable.put("path", new TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVideoDataTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVideoDataTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVideoDataTable = new TableInfo("video_data_table", _columnsVideoDataTable, _foreignKeysVideoDataTable, _indicesVideoDataTable);
        final TableInfo _existingVideoDataTable = TableInfo.read(_db, "video_data_table");
        if (! _infoVideoDataTable.equals(_existingVideoDataTable)) {
          return new RoomOpenHelper.ValidationResult(false, "video_data_table(com.sm.textonvideo.datalayers.database.VideoData).\n"
                  + " Expected:\n" + _infoVideoDataTable + "\n"
                  + " Found:\n" + _existingVideoDataTable);
        }
        // Reached only when both tables match their expected shape.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "1943561fbeb0a6757e281d7fe49ab607", "2142a0d6bc2f4e0b488fa9d0c50166cc");
    // The file name comes from the Room configuration; the open callback above drives creation,
    // migration and validation.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables or views are declared, so both maps are empty and only the two real
    // tables are tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "color_pattern_table","video_data_table");
  }

  @Override
  public void clearAllTables() {
    // Deleting and vacuuming are blocking work, so this refuses to run on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `color_pattern_table`");
      _db.execSQL("DELETE FROM `video_data_table`");
      super.setTransactionSuccessful();
    } finally {
      // Because the transaction ends in finally, an exception from either DELETE rolls back both
      // and neither table is left half cleared.
      super.endTransaction();
      // A full WAL checkpoint writes the deletions back into the main database file before VACUUM
      // rebuilds and shrinks it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction, so this is skipped when the call was nested in
      // an outer transaction that is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public TextOnVideoAppDao textOnVideoAppDao() {
    // Double-checked locking: the fast path avoids the lock once the DAO exists, and the second
    // null check inside the lock stops two threads from each building one.
    if (_textOnVideoAppDao != null) {
      return _textOnVideoAppDao;
    } else {
      synchronized(this) {
        if(_textOnVideoAppDao == null) {
          _textOnVideoAppDao = new TextOnVideoAppDao_Impl(this);
        }
        return _textOnVideoAppDao;
      }
    }
  }
}
