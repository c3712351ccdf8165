package com.obmelio.core.storage;

public interface IKeyValueStore {
    String get(String key);
}
