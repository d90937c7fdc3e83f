/*
 * Empties the CalendarEntity table through Room. The constructor stores the database and prepares
 * a reusable DELETE statement. deleteAll borrows that statement, executes it inside a transaction
 * on the database and then gives it back.
 */
package com.selsalia.crm.model.entity;

@SuppressWarnings("unchecked")
public final class CalendarDaoImpl implements CalendarDao {
  private final androidx.room.RoomDatabase database;

  /**
   * One compiled DELETE is reused across calls; each acquire must be matched by a release so the
   * statement can be handed out again.
   */
  private final androidx.room.SharedSQLiteStatement deleteStatement;

  public CalendarDaoImpl(androidx.room.RoomDatabase database) {
    this.database = database;
    new androidx.room.EntityInsertionAdapter<CalendarEntity>(database) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a row that clashes on a unique or primary key is overwritten rather
        // than rejected.
        return "INSERT OR REPLACE INTO `CalendarEntity`(`firstDay`,`moduleName`,`eventDetails`,`eventCount`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, CalendarEntity entity) {
        if (entity.getFirstDay() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getFirstDay());
        }
        if (entity.getModuleName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getModuleName());
        }
        if (entity.getEventDetails() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getEventDetails());
        }
        if (entity.getEventCount() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getEventCount());
        }
      }
    };
    new androidx.room.SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // LIKE compares as a pattern, so a % or _ in a bound module name or day can match several
        // rows, and ASCII letters match without regard to case.
        return "UPDATE CalendarEntity SET eventCount = ? WHERE moduleName LIKE ? AND firstDay LIKE ?";
      }
    };
    new androidx.room.SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "UPDATE CalendarEntity SET eventDetails = ? WHERE moduleName LIKE ? AND firstDay LIKE ?";
      }
    };
    this.deleteStatement = new androidx.room.SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // With no WHERE clause, every row is removed.
        return "DELETE FROM CalendarEntity";
      }
    };
  }

  @Override
  public void deleteAll() {
    // The statement is taken before beginTransaction() and passed back to release in finally, even when the delete
    // throws.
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
