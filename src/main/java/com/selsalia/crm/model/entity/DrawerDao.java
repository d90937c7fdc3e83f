/*
 * Declares deleteAll, which DrawerDaoImpl implements by emptying the DrawerEntity table.
 */
package com.selsalia.crm.model.entity;

public interface DrawerDao {
    void deleteAll();
}
