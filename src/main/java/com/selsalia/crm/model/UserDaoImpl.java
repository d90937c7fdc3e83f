package com.selsalia.crm.model;

import android.database.Cursor;

/**
 * Stores OfflineOperation values in the Users table. The getters map by position onto columns:
 * moduleName to url, operation to username, inputParam to password, referenceValues to token.
 */
@SuppressWarnings("unchecked")
public final class UserDaoImpl implements OperationDao {
  private final d.p.f_2 database;

  private final d.p.c_2<OfflineOperation> insertStatement;

  private final d.p.b deleteStatement;

  public UserDaoImpl(d.p.f_2 database) {
    this.database = database;
    this.insertStatement = new d.p.c_2<OfflineOperation>(database) {
      @Override
      public String d() {
        // With OR FAIL, a row that breaks a uniqueness constraint raises an error instead of
        // replacing the stored row. Placeholders 1 to 5 follow the column list order.
        return "INSERT OR FAIL INTO `Users`(`id`,`url`,`username`,`password`,`token`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void g(d.q.a.f_2 statement, OfflineOperation entity) {
        // id goes through bindLong, so it is never NULL; an unset id is written as its numeric
        // value.
        statement.bindLong(1, entity.getId());
        // Null getters bind SQL NULL explicitly. Each index must match its column's position in
        // the INSERT.
        if (entity.getModuleName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getModuleName());
        }
        if (entity.getOperation() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getOperation());
        }
        if (entity.getInputParam() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getInputParam());
        }
        if (entity.getReferenceValues() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getReferenceValues());
        }
      }
    };
    this.deleteStatement = new d.p.b<OfflineOperation>(database) {
      @Override
      public String d() {
        return "DELETE FROM `Users` WHERE `id` = ?";
      }

      @Override
      public void g(d.q.a.f_2 statement, OfflineOperation entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    new d.p.b<OfflineOperation>(database) {
      @Override
      public String d() {
        return "UPDATE OR ABORT `Users` SET `id` = ?,`url` = ?,`username` = ?,`password` = ?,`token` = ? WHERE `id` = ?";
      }

      @Override
      public void g(d.q.a.f_2 statement, OfflineOperation entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getModuleName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getModuleName());
        }
        if (entity.getOperation() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getOperation());
        }
        if (entity.getInputParam() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getInputParam());
        }
        if (entity.getReferenceValues() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getReferenceValues());
        }
        statement.bindLong(6, entity.getId());
      }
    };
  }

  @Override
  public OfflineOperation getFirst() {
    // This matches only the row whose id is 0, not the lowest id, and yields null when no such row
    // exists.
    final String sql = "Select * from Users where id = 0";
    final d.p.i_2 statement = d.p.i_2.j(sql, 0);
    final Cursor _cursor = database.o(statement);
    try {
      // Columns are looked up before moveToFirst, so a missing column throws even when no row
      // matches.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfModuleName = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfOperation = _cursor.getColumnIndexOrThrow("username");
      final int _cursorIndexOfInputParam = _cursor.getColumnIndexOrThrow("password");
      final int _cursorIndexOfReferenceValues = _cursor.getColumnIndexOrThrow("token");
      final OfflineOperation _result;
      if(_cursor.moveToFirst()) {
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfModuleName);
        final String _tmpUsername;
        _tmpUsername = _cursor.getString(_cursorIndexOfOperation);
        final String _tmpPassword;
        _tmpPassword = _cursor.getString(_cursorIndexOfInputParam);
        final String _tmpReferenceValues;
        _tmpReferenceValues = _cursor.getString(_cursorIndexOfReferenceValues);
        // id is not a constructor argument. It is set after construction from the cursor.
        _result = new OfflineOperation(_tmpUrl,_tmpUsername,_tmpPassword,_tmpReferenceValues);
        _result.setId(_cursor.getLong(_cursorIndexOfId));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      statement.t();
    }
  }

  @Override
  public void delete(OfflineOperation offlineOperation) {
    // q is reached only when the delete did not throw; f runs on every path.
    database.b();
    try {
      deleteStatement.h(offlineOperation);
      database.q();
    } finally {
      database.f();
    }
  }

  @Override
  public long insert(OfflineOperation offlineOperation) {
    database.b();
    try {
      // The value from h is returned unchanged to the caller.
      long _result = insertStatement.h(offlineOperation);
      database.q();
      return _result;
    } finally {
      database.f();
    }
  }
}
