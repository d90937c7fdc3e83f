/*
 * Declares deleteAll, which ChartDaoImpl implements by clearing the ChartEntity table.
 */
package com.selsalia.crm.model.entity;

public interface ChartDao {
      void deleteAll();
 }
