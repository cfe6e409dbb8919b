package com.garvivel.app.exclusions;

import com.garvivel.admin.sync.model.SystemUser;

import java.util.List;
import java.util.Map;

/**
 * Source of settings, accounts and files.
 */
public interface DataSource {

    /**
     * Read the raw bytes of the file at the given path.
     */
    byte[] readFile(String settingPath);

    /**
     * Return all settings as a map.
     */
    Map<String, String> getSettings();


    /**
     * Returns the SystemUser objects of all accounts.
     *
     * @return  All accounts.
     */
    List<SystemUser> getAccounts();
}
