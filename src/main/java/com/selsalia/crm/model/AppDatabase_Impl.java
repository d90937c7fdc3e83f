/*
 * Builds and opens the app's SQLite database through Room and hands out one DAO per table group,
 * each created on first request. createOpenHelper wraps a delegate in a RoomOpenHelper. The
 * delegate creates the seven entity tables on a fresh file, drops them when asked, and checks an
 * existing file's tables against the expected columns. On open it keeps the database and starts
 * invalidation tracking before any registered callback runs. The invalidation tracker watches the
 * same seven tables, and clearAllTables empties all of them in one transaction. Each DAO getter
 * caches its instance in a volatile field, built under this object's lock the first time it is
 * asked for.
 */
package com.selsalia.crm.model;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.selsalia.crm.model.entity.CalendarDao;
import com.selsalia.crm.model.entity.CalendarDaoImpl;
import com.selsalia.crm.model.entity.ChartDao;
import com.selsalia.crm.model.entity.ChartDaoImpl;
import com.selsalia.crm.model.entity.DrawerDao;
import com.selsalia.crm.model.entity.DrawerDaoImpl;
import com.selsalia.crm.model.entity.ModuleRecordsDao;
import com.selsalia.crm.model.entity.ModuleRecordsDaoImpl;
import com.selsalia.crm.model.entity.ModuleSchemaDao;
import com.selsalia.crm.model.entity.ModuleSchemaDaoImpl;
import com.selsalia.crm.model.entity.OfflineOperationsDao;
import com.selsalia.crm.model.entity.OfflineOperationsDaoImpl;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Supplies the open helper, the invalidation tracker, the table wipe and the DAO getters that
 * AppDatabase declares and this class overrides.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Null until getCalendarDao first runs. It is volatile so a thread reading it outside the lock
   * sees a fully built DAO once another thread has assigned it.
   */
  private volatile CalendarDao _calendarDao;

  private volatile ChartDao _chartDao;

  private volatile DrawerDao _drawerDao;

  private volatile ModuleRecordsDao _moduleRecordsDao;

  private volatile ModuleSchemaDao _moduleSchemaDao;

  private volatile OfflineOperationsDao _offlineOperationsDao;

  /**
   * Same lazy rule as the other six DAO fields: set once, under the lock, by getUserDao.
   */
  private volatile UserDao _userDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1 goes to the delegate. The first string after the delegate is the same
    // identity hash that createAllTables writes into room_master_table, which is what Room
    // compares on open to tell whether the file's schema matches this code.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      // Runs against a file with no schema yet. Every CREATE uses IF NOT EXISTS, so a table that
      // is already there is left untouched instead of raising an error.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // id is a NOT NULL INTEGER primary key without AUTOINCREMENT, so each row is keyed by the
        // id value it is inserted with; url, username, password and token may all be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Users` (`id` INTEGER NOT NULL, `url` TEXT, `username` TEXT, `password` TEXT, `token` TEXT, PRIMARY KEY(`id`))");
        // DrawerEntity, ModuleRecordsEntity, ModuleSchemaEntity and ChartEntity are each keyed by
        // one NOT NULL text column. That allows at most one row per id, module name or chart
        // title.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DrawerEntity` (`id` TEXT NOT NULL, `drawerMenus` TEXT, `profileInfo` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ModuleRecordsEntity` (`moduleName` TEXT NOT NULL, `records` TEXT, `nameFields` TEXT, PRIMARY KEY(`moduleName`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ModuleSchemaEntity` (`moduleName` TEXT NOT NULL, `moduleSchema` TEXT, PRIMARY KEY(`moduleName`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChartEntity` (`chartTitle` TEXT NOT NULL, `chartData` TEXT, PRIMARY KEY(`chartTitle`))");
        // OfflineOperations is the only table with an AUTOINCREMENT key, so SQLite never reuses an
        // id even after rows are deleted. All its other columns are nullable text.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `OfflineOperations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `moduleName` TEXT, `operation` TEXT, `inputParam` TEXT, `syncStatus` TEXT, `dummyId` TEXT, `referenceValues` TEXT)");
        // Keyed by firstDay alone, so only one row can exist for a given firstDay even when
        // moduleName differs.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CalendarEntity` (`firstDay` TEXT NOT NULL, `moduleName` TEXT, `eventDetails` TEXT, `eventCount` TEXT, PRIMARY KEY(`firstDay`))");
        // IF NOT EXISTS on the table and INSERT OR REPLACE on its row mean rerunning these two
        // statements still leaves a single row holding the hash passed to RoomOpenHelper.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"edcedc806e766eb88b4d75491b0ddacc\")");
      }

      // Drops the seven entity tables but keeps room_master_table. When the tables are rebuilt,
      // createAllTables overwrites the hash row through INSERT OR REPLACE.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Users`");
        _db.execSQL("DROP TABLE IF EXISTS `DrawerEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `ModuleRecordsEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `ModuleSchemaEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `ChartEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `OfflineOperations`");
        _db.execSQL("DROP TABLE IF EXISTS `CalendarEntity`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were added. Otherwise each callback's onCreate runs
        // in list order, with the new database passed in.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored and invalidation tracking is initialised before any
        // callback's onOpen. A callback that queries or observes tables therefore already finds
        // tracking in place.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Compares every table on disk with the expected schema
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each block builds the expected TableInfo from column name, declared type, not-null flag
        // and primary-key position (1 for the key column, 0 otherwise). It reads the real table
        // with TableInfo.read and throws when the two differ. Every table here expects no foreign
        // keys and no indices.
        final HashMap<String, TableInfo.Column> _columnsUsers = new HashMap<String, TableInfo.Column>(5);
        _columnsUsers.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsUsers.put("url", new TableInfo.Column("url", "TEXT", false, 0));
        _columnsUsers.put("username", new TableInfo.Column("username", "TEXT", false, 0));
        _columnsUsers.put("password", new TableInfo.Column("password", "TEXT", false, 0));
        _columnsUsers.put("token", new TableInfo.Column("token", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUsers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUsers = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUsers = new TableInfo("Users", _columnsUsers, _foreignKeysUsers, _indicesUsers);
        // TableInfo.read looks at the live file, so a Users table that is missing or has an extra,
        // renamed or retyped column fails the equals check below.
        final TableInfo _existingUsers = TableInfo.read(_db, "Users");
        if (! _infoUsers.equals(_existingUsers)) {
          // The message names the table and its entity class and prints both schemas, so a failed
          // migration shows exactly which columns differ.
          throw new IllegalStateException("Migration didn't properly handle Users(com.selsalia.crm.model.User).\n"
                  + " Expected:\n" + _infoUsers + "\n"
                  + " Found:\n" + _existingUsers);
        }
        final HashMap<String, TableInfo.Column> _columnsDrawerEntity = new HashMap<String, TableInfo.Column>(3);
        _columnsDrawerEntity.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsDrawerEntity.put("drawerMenus", new TableInfo.Column("drawerMenus", "TEXT", false, 0));
        _columnsDrawerEntity.put("profileInfo", new TableInfo.Column("profileInfo", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDrawerEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDrawerEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDrawerEntity = new TableInfo("DrawerEntity", _columnsDrawerEntity, _foreignKeysDrawerEntity, _indicesDrawerEntity);
        final TableInfo _existingDrawerEntity = TableInfo.read(_db, "DrawerEntity");
        if (! _infoDrawerEntity.equals(_existingDrawerEntity)) {
          throw new IllegalStateException("Migration didn't properly handle DrawerEntity(com.selsalia.crm.model.OfflineModel.DrawerEntity).\n"
                  + " Expected:\n" + _infoDrawerEntity + "\n"
                  + " Found:\n" + _existingDrawerEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsModuleRecordsEntity = new HashMap<String, TableInfo.Column>(3);
        _columnsModuleRecordsEntity.put("moduleName", new TableInfo.Column("moduleName", "TEXT", true, 1));
        _columnsModuleRecordsEntity.put("records", new TableInfo.Column("records", "TEXT", false, 0));
        _columnsModuleRecordsEntity.put("nameFields", new TableInfo.Column("nameFields", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysModuleRecordsEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesModuleRecordsEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoModuleRecordsEntity = new TableInfo("ModuleRecordsEntity", _columnsModuleRecordsEntity, _foreignKeysModuleRecordsEntity, _indicesModuleRecordsEntity);
        final TableInfo _existingModuleRecordsEntity = TableInfo.read(_db, "ModuleRecordsEntity");
        if (! _infoModuleRecordsEntity.equals(_existingModuleRecordsEntity)) {
          throw new IllegalStateException("Migration didn't properly handle ModuleRecordsEntity(com.selsalia.crm.model.OfflineModel.ModuleRecordsEntity).\n"
                  + " Expected:\n" + _infoModuleRecordsEntity + "\n"
                  + " Found:\n" + _existingModuleRecordsEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsModuleSchemaEntity = new HashMap<String, TableInfo.Column>(2);
        _columnsModuleSchemaEntity.put("moduleName", new TableInfo.Column("moduleName", "TEXT", true, 1));
        _columnsModuleSchemaEntity.put("moduleSchema", new TableInfo.Column("moduleSchema", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysModuleSchemaEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesModuleSchemaEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoModuleSchemaEntity = new TableInfo("ModuleSchemaEntity", _columnsModuleSchemaEntity, _foreignKeysModuleSchemaEntity, _indicesModuleSchemaEntity);
        final TableInfo _existingModuleSchemaEntity = TableInfo.read(_db, "ModuleSchemaEntity");
        if (! _infoModuleSchemaEntity.equals(_existingModuleSchemaEntity)) {
          throw new IllegalStateException("Migration didn't properly handle ModuleSchemaEntity(com.selsalia.crm.model.OfflineModel.ModuleSchemaEntity).\n"
                  + " Expected:\n" + _infoModuleSchemaEntity + "\n"
                  + " Found:\n" + _existingModuleSchemaEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsChartEntity = new HashMap<String, TableInfo.Column>(2);
        _columnsChartEntity.put("chartTitle", new TableInfo.Column("chartTitle", "TEXT", true, 1));
        _columnsChartEntity.put("chartData", new TableInfo.Column("chartData", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChartEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChartEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChartEntity = new TableInfo("ChartEntity", _columnsChartEntity, _foreignKeysChartEntity, _indicesChartEntity);
        final TableInfo _existingChartEntity = TableInfo.read(_db, "ChartEntity");
        if (! _infoChartEntity.equals(_existingChartEntity)) {
          throw new IllegalStateException("Migration didn't properly handle ChartEntity(com.selsalia.crm.model.OfflineModel.ChartEntity).\n"
                  + " Expected:\n" + _infoChartEntity + "\n"
                  + " Found:\n" + _existingChartEntity);
        }
        // The map is keyed by column name, so the order of the puts does not affect the
        // comparison. Seven entries match the seven columns in the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsOfflineOperations = new HashMap<String, TableInfo.Column>(7);
        _columnsOfflineOperations.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsOfflineOperations.put("moduleName", new TableInfo.Column("moduleName", "TEXT", false, 0));
        _columnsOfflineOperations.put("operation", new TableInfo.Column("operation", "TEXT", false, 0));
        _columnsOfflineOperations.put("inputParam", new TableInfo.Column("inputParam", "TEXT", false, 0));
        _columnsOfflineOperations.put("syncStatus", new TableInfo.Column("syncStatus", "TEXT", false, 0));
        _columnsOfflineOperations.put("dummyId", new TableInfo.Column("dummyId", "TEXT", false, 0));
        _columnsOfflineOperations.put("referenceValues", new TableInfo.Column("referenceValues", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOfflineOperations = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOfflineOperations = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOfflineOperations = new TableInfo("OfflineOperations", _columnsOfflineOperations, _foreignKeysOfflineOperations, _indicesOfflineOperations);
        final TableInfo _existingOfflineOperations = TableInfo.read(_db, "OfflineOperations");
        if (! _infoOfflineOperations.equals(_existingOfflineOperations)) {
          throw new IllegalStateException("Migration didn't properly handle OfflineOperations(com.selsalia.crm.model.OfflineModel.OfflineOperations).\n"
                  + " Expected:\n" + _infoOfflineOperations + "\n"
                  + " Found:\n" + _existingOfflineOperations);
        }
        final HashMap<String, TableInfo.Column> _columnsCalendarEntity = new HashMap<String, TableInfo.Column>(4);
        _columnsCalendarEntity.put("firstDay", new TableInfo.Column("firstDay", "TEXT", true, 1));
        _columnsCalendarEntity.put("moduleName", new TableInfo.Column("moduleName", "TEXT", false, 0));
        _columnsCalendarEntity.put("eventDetails", new TableInfo.Column("eventDetails", "TEXT", false, 0));
        _columnsCalendarEntity.put("eventCount", new TableInfo.Column("eventCount", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCalendarEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCalendarEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCalendarEntity = new TableInfo("CalendarEntity", _columnsCalendarEntity, _foreignKeysCalendarEntity, _indicesCalendarEntity);
        final TableInfo _existingCalendarEntity = TableInfo.read(_db, "CalendarEntity");
        if (! _infoCalendarEntity.equals(_existingCalendarEntity)) {
          throw new IllegalStateException("Migration didn't properly handle CalendarEntity(com.selsalia.crm.model.OfflineModel.CalendarEntity).\n"
                  + " Expected:\n" + _infoCalendarEntity + "\n"
                  + " Found:\n" + _existingCalendarEntity);
        }
      }
    }, "edcedc806e766eb88b4d75491b0ddacc", "0c1834b8033989ce0d903055c0b99858");
    // The helper config takes the context and file name from the Room configuration and uses the
    // RoomOpenHelper as its callback. Creation, migration checks and open events all pass through
    // the delegate above.
    final SupportSQLiteOpenHelper.Configuration.Builder configBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    configBuilder.name(configuration.name);
    configBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = configBuilder.build();
    // The factory carried in the configuration builds the concrete helper, and that helper is what
    // Room uses for every later read and write.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only changes to the tables named here can be reported to observers. A new entity table has
    // to be added here as well as in createAllTables, dropAllTables and validateMigration.
    return new InvalidationTracker(this, "Users","DrawerEntity","ModuleRecordsEntity","ModuleSchemaEntity","ChartEntity","OfflineOperations","CalendarEntity");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the database was built to allow main-thread
    // queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All seven DELETEs share one transaction. If any of them throws, setTransactionSuccessful
      // is skipped and endTransaction in the finally block rolls every table back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Users`");
      _db.execSQL("DELETE FROM `DrawerEntity`");
      _db.execSQL("DELETE FROM `ModuleRecordsEntity`");
      _db.execSQL("DELETE FROM `ModuleSchemaEntity`");
      _db.execSQL("DELETE FROM `ChartEntity`");
      _db.execSQL("DELETE FROM `OfflineOperations`");
      _db.execSQL("DELETE FROM `CalendarEntity`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. It is skipped when the caller still has an outer
      // transaction open and endTransaction above only closed the nested one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public CalendarDao getCalendarDao() {
    // The fast path reads the volatile field without locking. Only a null result takes the lock
    // and checks again, so at most one CalendarDaoImpl is built even when threads race.
    if (_calendarDao != null) {
      return _calendarDao;
    } else {
      // Locks on the database object itself, the same monitor all seven getters use. Building one
      // DAO therefore briefly blocks a first call to any other getter.
      synchronized(this) {
        if(_calendarDao == null) {
          _calendarDao = new CalendarDaoImpl(this);
        }
        return _calendarDao;
      }
    }
  }

  @Override
  public ChartDao getChartDao() {
    if (_chartDao != null) {
      return _chartDao;
    } else {
      synchronized(this) {
        if(_chartDao == null) {
          _chartDao = new ChartDaoImpl(this);
        }
        return _chartDao;
      }
    }
  }

  @Override
  public DrawerDao getDrawerDao() {
    if (_drawerDao != null) {
      return _drawerDao;
    } else {
      synchronized(this) {
        if(_drawerDao == null) {
          _drawerDao = new DrawerDaoImpl(this);
        }
        return _drawerDao;
      }
    }
  }

  @Override
  public ModuleRecordsDao getModuleRecordsDao() {
    if (_moduleRecordsDao != null) {
      return _moduleRecordsDao;
    } else {
      synchronized(this) {
        if(_moduleRecordsDao == null) {
          _moduleRecordsDao = new ModuleRecordsDaoImpl(this);
        }
        return _moduleRecordsDao;
      }
    }
  }

  @Override
  public ModuleSchemaDao getModuleSchemaDao() {
    if (_moduleSchemaDao != null) {
      return _moduleSchemaDao;
    } else {
      synchronized(this) {
        if(_moduleSchemaDao == null) {
          _moduleSchemaDao = new ModuleSchemaDaoImpl(this);
        }
        return _moduleSchemaDao;
      }
    }
  }

  @Override
  public OfflineOperationsDao getOfflineOperationsDao() {
    if (_offlineOperationsDao != null) {
      return _offlineOperationsDao;
    } else {
      synchronized(this) {
        if(_offlineOperationsDao == null) {
          _offlineOperationsDao = new OfflineOperationsDaoImpl(this);
        }
        return _offlineOperationsDao;
      }
    }
  }

  /**
   * Same pattern; the UserDao returned here is a UserDaoImpl.
   */
  @Override
  public UserDao getUserDao() {
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDaoImpl(this);
        }
        return _userDao;
      }
    }
  }
}
