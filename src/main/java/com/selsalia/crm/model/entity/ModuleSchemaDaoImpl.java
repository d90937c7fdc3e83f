package com.selsalia.crm.model.entity;

/**
 * Holds the ModuleSchemaEntity statements; deleteAll is the only operation exposed.
 */
@SuppressWarnings("unchecked")
public final class ModuleSchemaDaoImpl implements ModuleSchemaDao {
  private final d.p.f_2 database;

  private final d.p.j deleteStatement;

  public ModuleSchemaDaoImpl(d.p.f_2 database) {
    this.database = database;
    new d.p.c_2<ModuleSchemaEntity>(database) {
      @Override
      public String d() {
        // moduleName binds to 1 and moduleSchema to 2. OR REPLACE overwrites a conflicting row.
        return "INSERT OR REPLACE INTO `ModuleSchemaEntity`(`moduleName`,`moduleSchema`) VALUES (?,?)";
      }

      @Override
      public void g(d.q.a.f_2 statement, ModuleSchemaEntity entity) {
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
    this.deleteStatement = new d.p.j(database) {
      @Override
      public String d() {
        return "DELETE FROM ModuleSchemaEntity";
      }
    };
  }

  @Override
  public void deleteAll() {
    // The statement is taken before b() and passed back to f in finally, even on failure.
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
