/*
 * Reads, inserts and deletes User rows in the Users table of a Room database. The constructor
 * builds statement adapters on the shared RoomDatabase. insert and delete pass a User to those
 * adapters inside a transaction, while getFirst runs a fixed query and maps the row with id 0 back
 * into a User. The column order in each SQL string must match the bind positions in its adapter.
 */
package com.selsalia.crm.model;

import android.database.Cursor;

/**
 * Stores User values in the Users table.
 */
@SuppressWarnings("unchecked")
public final class UserDaoImpl implements UserDao {
  private final androidx.room.RoomDatabase database;

  /**
   * Fills positions 1 to 5 from the User; with INSERT OR FAIL, a constraint violation such as a
   * clashing key makes the insert throw instead of replacing the existing row.
   */
  private final androidx.room.EntityInsertionAdapter<User> insertStatement;

  /**
   * Matches rows by id alone, so only getId of the User passed in decides which row is removed.
   */
  private final androidx.room.EntityDeletionOrUpdateAdapter deleteStatement;

  public UserDaoImpl(androidx.room.RoomDatabase database) {
    this.database = database;
    this.insertStatement = new androidx.room.EntityInsertionAdapter<User>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR FAIL INTO `Users`(`id`,`url`,`username`,`password`,`token`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, User entity) {
        // The id is always bound as a number; each string column after it is checked first, so a
        // null field is stored as SQL NULL.
        statement.bindLong(1, entity.getId());
        if (entity.getUrl() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getUrl());
        }
        if (entity.getUsername() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getUsername());
        }
        if (entity.getPassword() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPassword());
        }
        if (entity.getToken() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getToken());
        }
      }
    };
    this.deleteStatement = new androidx.room.EntityDeletionOrUpdateAdapter<User>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Users` WHERE `id` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, User entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    new androidx.room.EntityDeletionOrUpdateAdapter<User>(database) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `Users` SET `id` = ?,`url` = ?,`username` = ?,`password` = ?,`token` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, User entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getUrl() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getUrl());
        }
        if (entity.getUsername() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getUsername());
        }
        if (entity.getPassword() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPassword());
        }
        if (entity.getToken() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getToken());
        }
        // The id is bound twice, at 1 as the new value and at 6 to select the row, so the key
        // keeps its value while the other four columns change.
        statement.bindLong(6, entity.getId());
      }
    };
  }

  @Override
  public User getFirst() {
    // The id 0 is fixed in the SQL, so no parameters are bound and acquire is given an argument
    // count of 0.
    final String sql = "Select * from Users where id = 0";
    final androidx.room.RoomSQLiteQuery statement = androidx.room.RoomSQLiteQuery.acquire(sql, 0);
    final Cursor _cursor = database.query(statement);
    try {
      // Indexes are looked up by column name, so the column order in the table does not matter; a
      // missing column throws IllegalArgumentException.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfUsername = _cursor.getColumnIndexOrThrow("username");
      final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
      final int _cursorIndexOfToken = _cursor.getColumnIndexOrThrow("token");
      final User _result;
      if(_cursor.moveToFirst()) {
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        final String _tmpUsername;
        _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
        final String _tmpPassword;
        _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
        final String _tmpToken;
        _tmpToken = _cursor.getString(_cursorIndexOfToken);
        _result = new User(_tmpUrl,_tmpUsername,_tmpPassword,_tmpToken);
        // The User constructor takes no id, so the id is set afterwards from the same row.
        _result.setId(_cursor.getLong(_cursorIndexOfId));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even when reading a column throws.
      _cursor.close();
      statement.release();
    }
  }

  @Override
  public void delete(User user) {
    // setTransactionSuccessful is reached only when the delete did not throw; endTransaction runs on every path.
    database.beginTransaction();
    try {
      // handle returns the number of deleted rows, which is discarded here; a User whose id
      // matches no row deletes nothing and does not throw.
      deleteStatement.handle(user);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public long insert(User user) {
    // If insertAndReturnId throws, endTransaction runs without setTransactionSuccessful, so the
    // transaction rolls back and the table is left as it was.
    database.beginTransaction();
    try {
      // The value from insertAndReturnId is returned unchanged to the caller.
      long _result = insertStatement.insertAndReturnId(user);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }
}
