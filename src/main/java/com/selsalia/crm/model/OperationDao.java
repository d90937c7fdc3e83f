package com.selsalia.crm.model;

/**
 * Queue access for offline operations; getOperationDao supplies it.
 */
public interface OperationDao {
    /**
     * Returns the new row id.
     */
    long insert(OfflineOperation operation);

    void delete(OfflineOperation data);

    /**
     * LoadFirstOperationTask treats a null result as an empty queue.
     */
    OfflineOperation getFirst();
}
