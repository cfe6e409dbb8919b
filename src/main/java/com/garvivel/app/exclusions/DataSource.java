package com.garvivel.app.exclusions;

import com.garvivel.admin.sync.model.SystemUser;

import java.util.List;
import java.util.Map;

/**
 * Source of the system's users, their accounts and pictures.
 */
public interface DataSource {

    /**
     * Read the raw bytes of the file at the given path.
     */
    byte[] readFile(String settingPath);

    /**
     * Return all users as a map.
     */
    Map<String, String> getUsers();


    /**
     * Returns the SystemUser objects of all accounts.
     *
     * @return  All accounts.
     */
    List<SystemUser> getAccounts();
}
