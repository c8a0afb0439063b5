/*
 * Storage that keeps nothing: setMap returns 0, getMap returns null, del ignores its keys, and the
 * inherited set and get defaults also store nothing.
 */
package com.calnelor.general.core.collect.impl;

import com.calnelor.general.core.collect.DataStorage;

import java.util.Map;

/**
 * 不做存储的空实现
 */
public class NoDataStorageImpl implements DataStorage {

    @Override
    public int setMap(String key, Map<String, Object> values) {
        return 0;
    }

    @Override
    public Map<String, Object> getMap(String key) {
        return null;
    }

    @Override
    public void del(String ...key) {

    }
}
