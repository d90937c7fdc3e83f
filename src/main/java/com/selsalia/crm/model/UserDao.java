package com.selsalia.crm.model;

/**
 * Access to the stored user; getUserDao supplies it.
 */
public interface UserDao {
    /**
     * Returns the new row id.
     */
    long insert(User user);

    void delete(User data);

    /**
     * LoadUserTask treats a null result as no stored user.
     */
    User getFirst();
}
