package com.selsalia.crm.model.entity;

/**
 * Holds the ModuleRecordsEntity statements; deleteAll is the only operation exposed.
 */
@SuppressWarnings("unchecked")
public final class ModuleRecordsDaoImpl implements ModuleRecordsDao {
  private final d.p.f_2 database;

  private final d.p.j deleteStatement;

  public ModuleRecordsDaoImpl(d.p.f_2 database) {
    this.database = database;
    new d.p.c_2<ModuleRecordsEntity>(database) {
      @Override
      public String d() {
        // Binding order is moduleName, records, nameFields, all as text or NULL. OR REPLACE
        // overwrites a conflicting row instead of failing.
        return "INSERT OR REPLACE INTO `ModuleRecordsEntity`(`moduleName`,`records`,`nameFields`) VALUES (?,?,?)";
      }

      @Override
      public void g(d.q.a.f_2 statement, ModuleRecordsEntity entity) {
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
    this.deleteStatement = new d.p.j(database) {
      @Override
      public String d() {
        return "DELETE FROM ModuleRecordsEntity";
      }
    };
  }

  @Override
  public void deleteAll() {
    // The statement is taken before b() and passed back to f in finally on every path.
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
