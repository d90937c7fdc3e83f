/*
 * Empties the ModuleSchemaEntity table through Room. The constructor keeps the database and a
 * reusable DELETE statement. deleteAll borrows that statement, runs it inside a transaction and
 * gives it back.
 */
package com.selsalia.crm.model.entity;

@SuppressWarnings("unchecked")
public final class ModuleSchemaDaoImpl implements ModuleSchemaDao {
  private final androidx.room.RoomDatabase database;

  /**
   * One compiled DELETE is reused across calls, so acquire and release must pair.
   */
  private final androidx.room.SharedSQLiteStatement deleteStatement;

  public ModuleSchemaDaoImpl(androidx.room.RoomDatabase database) {
    this.database = database;
    new androidx.room.EntityInsertionAdapter<ModuleSchemaEntity>(database) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a row that clashes on a unique key is overwritten rather than rejected.
        return "INSERT OR REPLACE INTO `ModuleSchemaEntity`(`moduleName`,`moduleSchema`) VALUES (?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, ModuleSchemaEntity entity) {
        // A null module name or schema is bound as SQL NULL.
        if (entity.getModuleName() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getModuleName());
        }
        if (entity.getModuleSchema() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getModuleSchema());
        }
      }
    };
    this.deleteStatement = new androidx.room.SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // With no WHERE clause, every row is removed.
        return "DELETE FROM ModuleSchemaEntity";
      }
    };
  }

  @Override
  public void deleteAll() {
    // The statement is taken before beginTransaction() and passed back to release in finally, even on failure.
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
