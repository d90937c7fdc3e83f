package com.selsalia.crm.model.entity;

/**
 * Holds the DrawerEntity statements; deleteAll is the only operation exposed.
 */
@SuppressWarnings("unchecked")
public final class DrawerDaoImpl implements DrawerDao {
  private final d.p.f_2 database;

  private final d.p.j deleteStatement;

  public DrawerDaoImpl(d.p.f_2 database) {
    this.database = database;
    new d.p.c_2<DrawerEntity>(database) {
      @Override
      public String d() {
        return "INSERT OR REPLACE INTO `DrawerEntity`(`id`,`drawerMenus`,`profileInfo`) VALUES (?,?,?)";
      }

      @Override
      public void g(d.q.a.f_2 statement, DrawerEntity entity) {
        // drawerId is read as a public field, not through a getter. It defaults to "DrawerMenu",
        // so the id is the same unless reassigned.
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
    this.deleteStatement = new d.p.j(database) {
      @Override
      public String d() {
        return "DELETE FROM DrawerEntity";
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
