package com.draberia.jdbc.store.strategy;

import com.draberia.jdbc.store.JdbcStoreConfig;
import com.draberia.store.feature.HasId;

/**
 * Writes the SQL that a store runs, from its config's table, soft deletes and timestamps.
 */
public interface JdbcStrategy<T extends HasId> {
  /**
   * @param config The config being built, read through its getters
   * @return The statement that deletes a document by id
   */
  String getDeleteSql(JdbcStoreConfig<T> config);

  /**
   * @param config The config being built, read through its getters
   * @return The statement that inserts a document
   */
  String getInsertSql(JdbcStoreConfig<T> config);

  /**
   * @param config The config being built, read through its getters
   * @return The statement that selects a document by id
   */
  String getSelectSql(JdbcStoreConfig<T> config);
}
