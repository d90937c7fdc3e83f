package com.selsalia.crm.model.entity;

/**
 * Holds the CalendarEntity statements; only deleteStatement is kept and used, through deleteAll.
 */
@SuppressWarnings("unchecked")
public final class CalendarDaoImpl implements CalendarDao {
  private final d.p.f_2 database;

  private final d.p.j deleteStatement;

  public CalendarDaoImpl(d.p.f_2 database) {
    this.database = database;
    new d.p.c_2<CalendarEntity>(database) {
      @Override
      public String d() {
        // Values are bound as text in column order firstDay, moduleName, eventDetails, eventCount.
        // OR REPLACE replaces a conflicting row instead of failing.
        return "INSERT OR REPLACE INTO `CalendarEntity`(`firstDay`,`moduleName`,`eventDetails`,`eventCount`) VALUES (?,?,?,?)";
      }

      @Override
      public void g(d.q.a.f_2 statement, CalendarEntity entity) {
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
    new d.p.j(database) {
      @Override
      public String d() {
        return "UPDATE CalendarEntity SET eventCount = ? WHERE moduleName LIKE ? AND firstDay LIKE ?";
      }
    };
    new d.p.j(database) {
      @Override
      public String d() {
        return "UPDATE CalendarEntity SET eventDetails = ? WHERE moduleName LIKE ? AND firstDay LIKE ?";
      }
    };
    this.deleteStatement = new d.p.j(database) {
      @Override
      public String d() {
        return "DELETE FROM CalendarEntity";
      }
    };
  }

  @Override
  public void deleteAll() {
    // The statement is taken before b() and passed back to f in finally, even when the delete
    // throws.
    final d.q.a.f_2 _stmt = deleteStatement.a();
    database.b();
    try {
      _stmt.executeUpdateDelete();
      database.q();
    } finally {
      database.f();
      deleteStatement.f(_stmt);
    }
  }
}
