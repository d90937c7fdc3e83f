/*
 * Empties the DrawerEntity table through Room. The constructor stores the database and builds a
 * shared DELETE statement. deleteAll takes that statement, runs it within a transaction and hands
 * it back.
 */
package com.selsalia.crm.model.entity;

@SuppressWarnings("unchecked")
public final class DrawerDaoImpl implements DrawerDao {
  private final androidx.room.RoomDatabase database;

  /**
   * This compiled statement is reused, and each acquire in deleteAll is paired with a release.
   */
  private final androidx.room.SharedSQLiteStatement deleteStatement;

  public DrawerDaoImpl(androidx.room.RoomDatabase database) {
    this.database = database;
    new androidx.room.EntityInsertionAdapter<DrawerEntity>(database) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a row that clashes on a unique key is overwritten rather than rejected.
        return "INSERT OR REPLACE INTO `DrawerEntity`(`id`,`drawerMenus`,`profileInfo`) VALUES (?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, DrawerEntity entity) {
        // drawerId is a public field read directly. It starts as "DrawerMenu", so unless a caller
        // assigns another value, every entity binds that same id.
        if (entity.drawerId == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.drawerId);
        }
        if (entity.getDrawerMenus() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getDrawerMenus());
        }
        if (entity.getProfileInfo() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getProfileInfo());
        }
      }
    };
    this.deleteStatement = new androidx.room.SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Removes every row, since there is no WHERE clause.
        return "DELETE FROM DrawerEntity";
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
