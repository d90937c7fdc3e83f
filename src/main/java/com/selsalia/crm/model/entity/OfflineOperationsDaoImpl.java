/*
 * Empties the OfflineOperations table through Room. The constructor keeps the database and a
 * reusable DELETE statement with no WHERE clause. It also builds an insert adapter and update and
 * delete statements keyed on dummyId, moduleName, operation and inputParam. deleteAll borrows the
 * unconditional DELETE, runs it in a transaction and returns it.
 */
package com.selsalia.crm.model.entity;

@SuppressWarnings("unchecked")
public final class OfflineOperationsDaoImpl implements OfflineOperationsDao {
  private final androidx.room.RoomDatabase database;

  /**
   * This shared compiled statement serves the full-table delete, so acquire and release must pair.
   */
  private final androidx.room.SharedSQLiteStatement deleteStatement;

  public OfflineOperationsDaoImpl(androidx.room.RoomDatabase database) {
    this.database = database;
    new androidx.room.EntityInsertionAdapter<OfflineOperationEntity>(database) {
      @Override
      public String createQuery() {
        // nullif(?, 0) writes NULL instead of an id of 0, so an entity still holding 0 lets SQLite
        // assign the id when the column is an integer primary key; a nonzero id is stored as
        // given.
        return "INSERT OR REPLACE INTO `OfflineOperations`(`id`,`moduleName`,`operation`,`inputParam`,`syncStatus`,`dummyId`,`referenceValues`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, OfflineOperationEntity entity) {
        // getId is bound with bindLong, and that is the value nullif compares to 0; the six
        // strings after it bind SQL NULL when they are null.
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
        if (entity.getSyncStatus() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getSyncStatus());
        }
        if (entity.getDummyId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getDummyId());
        }
        if (entity.getReferenceValues() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getReferenceValues());
        }
      }
    };
    new androidx.room.SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // LIKE treats % and _ in the bound text as wildcards, so one call can change dummyId on
        // several rows, and ASCII letters match regardless of case.
        return "UPDATE OfflineOperations SET dummyId = ? WHERE inputParam LIKE ? AND operation LIKE ?";
      }
    };
    new androidx.room.SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "UPDATE OfflineOperations SET inputParam = ?, operation = ?, referenceValues = ? WHERE dummyId LIKE ?";
      }
    };
    new androidx.room.SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // This delete matches on dummyId and moduleName; the next one also requires operation to
        // match, so it removes a subset of these rows.
        return "DELETE FROM OfflineOperations WHERE dummyId LIKE ? AND moduleName LIKE ?";
      }
    };
    new androidx.room.SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM OfflineOperations WHERE dummyId LIKE ? AND moduleName LIKE ? AND operation LIKE ?";
      }
    };
    this.deleteStatement = new androidx.room.SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // With no WHERE clause, every row is removed.
        return "DELETE FROM OfflineOperations";
      }
    };
  }

  @Override
  public void deleteAll() {
    // The statement is taken before beginTransaction() and handed to release in finally on every path. setTransactionSuccessful runs only when
    // the delete did not throw.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = deleteStatement.acquire();
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteStatement.release(_stmt);
    }
  }
}
