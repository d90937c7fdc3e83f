/*
 * Empties the ChartEntity table through Room. The constructor keeps the database and a reusable
 * DELETE statement. deleteAll borrows that statement, runs it in a transaction and returns it.
 */
package com.selsalia.crm.model.entity;

@SuppressWarnings("unchecked")
public final class ChartDaoImpl implements ChartDao {
  private final androidx.room.RoomDatabase database;

  /**
   * This statement is compiled once and shared between calls, so acquire and release must pair up.
   */
  private final androidx.room.SharedSQLiteStatement deleteStatement;

  public ChartDaoImpl(androidx.room.RoomDatabase database) {
    this.database = database;
    new androidx.room.EntityInsertionAdapter<ChartEntity>(database) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a row that clashes on a unique key is overwritten instead of making the
        // insert fail.
        return "INSERT OR REPLACE INTO `ChartEntity`(`chartTitle`,`chartData`) VALUES (?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, ChartEntity entity) {
        // A null title or data field is bound as SQL NULL rather than passed to bindString.
        if (entity.getChartTitle() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getChartTitle());
        }
        if (entity.getChartData() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getChartData());
        }
      }
    };
    this.deleteStatement = new androidx.room.SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // With no WHERE clause, every chart row is removed.
        return "DELETE FROM ChartEntity";
      }
    };
  }

  @Override
  public void deleteAll() {
    // The statement comes from acquire() before beginTransaction() and goes back to release in finally on every path.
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
