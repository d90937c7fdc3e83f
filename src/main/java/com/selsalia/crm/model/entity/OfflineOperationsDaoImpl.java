package com.selsalia.crm.model.entity;

/**
 * Writes OfflineOperationEntity rows into OfflineOperations. deleteAll is the only operation
 * exposed, and it empties the table.
 */
@SuppressWarnings("unchecked")
public final class OfflineOperationsDaoImpl implements OfflineOperationsDao {
  private final d.p.f_2 database;

  private final d.p.j deleteStatement;

  public OfflineOperationsDaoImpl(d.p.f_2 database) {
    this.database = database;
    new d.p.c_2<OfflineOperationEntity>(database) {
      @Override
      public String d() {
        // nullif(?, 0) turns an id of 0 into NULL, so an unassigned id never writes a literal 0.
        // Any other id is written as given, and under OR REPLACE a conflicting row is replaced.
        return "INSERT OR REPLACE INTO `OfflineOperations`(`id`,`moduleName`,`operation`,`inputParam`,`syncStatus`,`dummyId`,`referenceValues`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void g(d.q.a.f_2 statement, OfflineOperationEntity entity) {
        // bindLong always sends the raw id, including 0. The 0-to-NULL step happens in the SQL.
        statement.bindLong(1, entity.getId());
        // Nullable text columns bind NULL explicitly. Positions 2 to 7 follow the column list:
        // moduleName, operation, inputParam, syncStatus, dummyId, referenceValues.
        if (entity.getModuleName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getModuleName());
        }
        if (entity.getOperation() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getOperation());
        }
        if (entity.getInputParam() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getInputParam());
        }
        if (entity.getSyncStatus() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getSyncStatus());
        }
        if (entity.getDummyId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getDummyId());
        }
        if (entity.getReferenceValues() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getReferenceValues());
        }
      }
    };
    new d.p.j(database) {
      @Override
      public String d() {
        return "UPDATE OfflineOperations SET dummyId = ? WHERE inputParam LIKE ? AND operation LIKE ?";
      }
    };
    new d.p.j(database) {
      @Override
      public String d() {
        return "UPDATE OfflineOperations SET inputParam = ?, operation = ?, referenceValues = ? WHERE dummyId LIKE ?";
      }
    };
    new d.p.j(database) {
      @Override
      public String d() {
        return "DELETE FROM OfflineOperations WHERE dummyId LIKE ? AND moduleName LIKE ?";
      }
    };
    new d.p.j(database) {
      @Override
      public String d() {
        return "DELETE FROM OfflineOperations WHERE dummyId LIKE ? AND moduleName LIKE ? AND operation LIKE ?";
      }
    };
    this.deleteStatement = new d.p.j(database) {
      @Override
      public String d() {
        return "DELETE FROM OfflineOperations";
      }
    };
  }

  @Override
  public void deleteAll() {
    // The statement is taken before b() and handed to f in finally on every path. q runs only when
    // the delete did not throw.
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
