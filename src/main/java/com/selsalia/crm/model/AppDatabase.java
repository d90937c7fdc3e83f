/*
 * Declares the Room database base class. Room generates the subclass that implements these getters
 * and returns the data access objects.
 */
package com.selsalia.crm.model;

import androidx.room.RoomDatabase;

import com.selsalia.crm.model.entity.CalendarDao;
import com.selsalia.crm.model.entity.ChartDao;
import com.selsalia.crm.model.entity.DrawerDao;
import com.selsalia.crm.model.entity.ModuleRecordsDao;
import com.selsalia.crm.model.entity.ModuleSchemaDao;
import com.selsalia.crm.model.entity.OfflineOperationsDao;
import com.selsalia.crm.model.UserDao;

public abstract class AppDatabase extends RoomDatabase
{
    /**
     * Room's generated code implements each getter, so callers obtain DAOs only through a built
     * database instance.
     */
    public abstract ModuleRecordsDao getModuleRecordsDao();
    public abstract ModuleSchemaDao getModuleSchemaDao();
    public abstract UserDao getUserDao();
    public abstract CalendarDao getCalendarDao();
    public abstract OfflineOperationsDao getOfflineOperationsDao();
    public abstract DrawerDao getDrawerDao();
    public abstract ChartDao getChartDao();
}
