/*
 * Empties the ModuleRecordsEntity table through Room. The constructor stores the database and
 * prepares a reusable DELETE statement. deleteAll borrows that statement, executes it in a
 * transaction on the database and returns it.
 */
package com.selsalia.crm.model.entity;

@SuppressWarnings("unchecked")
public final class ModuleRecordsDaoImpl implements ModuleRecordsDao {
  private final androidx.room.RoomDatabase database;

  /**
   * This compiled statement is shared across calls; every acquire must be matched by a release.
   */
  private final androidx.room.SharedSQLiteStatement deleteStatement;

  public ModuleRecordsDaoImpl(androidx.room.RoomDatabase database) {
    this.database = database;
    new androidx.room.EntityInsertionAdapter<ModuleRecordsEntity>(database) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a row that clashes on a unique key is overwritten instead of raising an
        // error.
        return "INSERT OR REPLACE INTO `ModuleRecordsEntity`(`moduleName`,`records`,`nameFields`) VALUES (?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, ModuleRecordsEntity entity) {
        // Each of the three strings is null-checked, so a null field is stored as SQL NULL.
        if (entity.getModuleName() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getModuleName());
        }
        if (entity.getRecords() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getRecords());
        }
        if (entity.getNameFields() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getNameFields());
        }
      }
    };
    this.deleteStatement = new androidx.room.SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // With no WHERE clause, every row is removed.
        return "DELETE FROM ModuleRecordsEntity";
      }
    };
  }

  @Override
  public void deleteAll() {
    // The statement is taken before beginTransaction() and passed back to release in finally on every path.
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
