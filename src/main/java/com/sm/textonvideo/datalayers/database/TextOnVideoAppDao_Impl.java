/*
 * Implements the DAO for the two tables: it inserts and reads color patterns, and inserts, deletes
 * and reads video records. Writes go through statement adapters built once in the constructor,
 * each call wrapped in its own transaction on __db. Reads run a pooled query, map every cursor row
 * to an entity by column name, and release the cursor and statement in finally. Each method blocks
 * the calling thread and first checks that it is not inside a suspending transaction.
 */
package com.sm.textonvideo.datalayers.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class TextOnVideoAppDao_Impl implements TextOnVideoAppDao {
  /**
   * Shared by all adapters and queries; it owns the connection and the transactions.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TblColorPattern> __insertionAdapterOfTblColorPattern;

  private final EntityInsertionAdapter<VideoData> __insertionAdapterOfVideoData;

  private final EntityDeletionOrUpdateAdapter<VideoData> __deletionAdapterOfVideoData;

  public TextOnVideoAppDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Each adapter compiles its statement from createQuery and fills it through bind for every
    // entity passed in.
    this.__insertionAdapterOfTblColorPattern = new EntityInsertionAdapter<TblColorPattern>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next AUTOINCREMENT id. A
        // nonzero id is inserted as given, and OR REPLACE overwrites the row if that id already
        // exists.
        return "INSERT OR REPLACE INTO `color_pattern_table` (`colorPatternId`,`color1`,`color2`,`color3`,`color4`,`color5`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TblColorPattern value) {
        // Indexes are 1-based and follow the column order in createQuery; an id of 0 bound here
        // becomes a fresh AUTOINCREMENT id through nullif.
        stmt.bindLong(1, value.getColorPatternId());
        stmt.bindLong(2, value.getColor1());
        stmt.bindLong(3, value.getColor2());
        stmt.bindLong(4, value.getColor3());
        stmt.bindLong(5, value.getColor4());
        stmt.bindLong(6, value.getColor5());
      }
    };
    this.__insertionAdapterOfVideoData = new EntityInsertionAdapter<VideoData>(__db) {
      @Override
      public String createQuery() {
        // Same id scheme as the color pattern insert: id 0 gets a fresh id, while any other id
        // replaces the row that already has it.
        return "INSERT OR REPLACE INTO `video_data_table` (`id`,`data`,`createdDate`,`path`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VideoData value) {
        stmt.bindLong(1, value.getId());
        // A null string is bound as SQL NULL instead of being handed to bindString.
        if (value.getData() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getData());
        }
        stmt.bindLong(3, value.getCreatedDate());
        if (value.getPath() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPath());
        }
      }
    };
    this.__deletionAdapterOfVideoData = new EntityDeletionOrUpdateAdapter<VideoData>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by id alone, so only getId of the given VideoData matters; an id with
        // no row deletes nothing.
        return "DELETE FROM `video_data_table` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VideoData value) {
        stmt.bindLong(1, value.getId());
      }
    };
  }

  @Override
  public void insertColorPattern(TblColorPattern data) {
    // Begin, mark successful, end in finally: if the insert throws, setTransactionSuccessful is
    // skipped and endTransaction rolls the write back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfTblColorPattern.insert(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertOnlySingleData(VideoData data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfVideoData.insert(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteData(VideoData data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same transaction pattern as the inserts; the count of deleted rows returned by handle is
      // not used.
      __deletionAdapterOfVideoData.handle(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<VideoData> fetchAllData() {
    final String _sql = "SELECT * FROM video_data_table";
    // Taken from Room's shared statement pool with zero bind arguments; it must be released in
    // finally so the pool can reuse it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs the query without copying the cursor and without a cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, since SELECT * fixes no order in code; a
      // missing column throws before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      // Sized from the row count up front; an empty table yields an empty list, never null.
      final List<VideoData> _result = new ArrayList<VideoData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final VideoData _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpData;
        _tmpData = _cursor.getString(_cursorIndexOfData);
        final long _tmpCreatedDate;
        _tmpCreatedDate = _cursor.getLong(_cursorIndexOfCreatedDate);
        final String _tmpPath;
        _tmpPath = _cursor.getString(_cursorIndexOfPath);
        _item = new VideoData(_tmpId,_tmpData,_tmpCreatedDate,_tmpPath);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the statement returns to the pool, also when mapping a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<TblColorPattern> getAllColorPattern() {
    // No ORDER BY, so patterns come back in whatever order SQLite returns them.
    final String _sql = "select * from color_pattern_table ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Same by-name lookup as fetchAllData, once per call, for the id and the five color columns.
      final int _cursorIndexOfColorPatternId = CursorUtil.getColumnIndexOrThrow(_cursor, "colorPatternId");
      final int _cursorIndexOfColor1 = CursorUtil.getColumnIndexOrThrow(_cursor, "color1");
      final int _cursorIndexOfColor2 = CursorUtil.getColumnIndexOrThrow(_cursor, "color2");
      final int _cursorIndexOfColor3 = CursorUtil.getColumnIndexOrThrow(_cursor, "color3");
      final int _cursorIndexOfColor4 = CursorUtil.getColumnIndexOrThrow(_cursor, "color4");
      final int _cursorIndexOfColor5 = CursorUtil.getColumnIndexOrThrow(_cursor, "color5");
      final List<TblColorPattern> _result = new ArrayList<TblColorPattern>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TblColorPattern _item;
        final int _tmpColorPatternId;
        _tmpColorPatternId = _cursor.getInt(_cursorIndexOfColorPatternId);
        final int _tmpColor1;
        _tmpColor1 = _cursor.getInt(_cursorIndexOfColor1);
        final int _tmpColor2;
        _tmpColor2 = _cursor.getInt(_cursorIndexOfColor2);
        final int _tmpColor3;
        _tmpColor3 = _cursor.getInt(_cursorIndexOfColor3);
        final int _tmpColor4;
        _tmpColor4 = _cursor.getInt(_cursorIndexOfColor4);
        final int _tmpColor5;
        _tmpColor5 = _cursor.getInt(_cursorIndexOfColor5);
        _item = new TblColorPattern(_tmpColorPatternId,_tmpColor1,_tmpColor2,_tmpColor3,_tmpColor4,_tmpColor5);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
