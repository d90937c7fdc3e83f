/*
 * Declares deleteAll, the single operation that CalendarDaoImpl implements by emptying the
 * CalendarEntity table.
 */
package com.selsalia.crm.model.entity;

public interface CalendarDao {
      void deleteAll();
 }
