package com.selsalia.crm.model.entity;

/**
 * Holds the ChartEntity statements; deleteAll is the only operation exposed.
 */
@SuppressWarnings("unchecked")
public final class ChartDaoImpl implements ChartDao {
  private final d.p.f_2 database;

  private final d.p.j deleteStatement;

  public ChartDaoImpl(d.p.f_2 database) {
    this.database = database;
    new d.p.c_2<ChartEntity>(database) {
      @Override
      public String d() {
        // chartTitle binds to 1 and chartData to 2. OR REPLACE overwrites a conflicting row.
        return "INSERT OR REPLACE INTO `ChartEntity`(`chartTitle`,`chartData`) VALUES (?,?)";
      }

      @Override
      public void g(d.q.a.f_2 statement, ChartEntity entity) {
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
    this.deleteStatement = new d.p.j(database) {
      @Override
      public String d() {
        return "DELETE FROM ChartEntity";
      }
    };
  }

  @Override
  public void deleteAll() {
    // The statement comes from a() before b() and goes back to f in finally on every path.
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
