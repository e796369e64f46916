package com.draberia.jdbc.store.strategy;

import com.draberia.jdbc.store.JdbcStoreConfig;
import com.draberia.store.feature.HasId;

/**
 * Standard SQL for a table of {@code id} and {@code document} columns, every value a {@code ?}
 * parameter. Timestamps add the {@code created} and {@code updated} columns, and soft deletes a
 * {@code deleted} column that a delete sets instead of removing the row.
 * <p>
 * It keeps no state, so all instances are equal.
 */
public final class DefaultJdbcStrategy<T extends HasId> implements JdbcStrategy<T> {
  @Override
  public String getDeleteSql(JdbcStoreConfig<T> config) {
    return config.isSoftDeletes()
        ? "UPDATE " + config.getTable() + " SET deleted = ? WHERE id = ?"
        : "DELETE FROM " + config.getTable() + " WHERE id = ?";
  }

  @Override
  public String getInsertSql(JdbcStoreConfig<T> config) {
    return config.isTimestamps()
        ? "INSERT INTO " + config.getTable() + " (id, document, created, updated) VALUES (?, ?, ?, ?)"
        : "INSERT INTO " + config.getTable() + " (id, document) VALUES (?, ?)";
  }

  @Override
  public String getSelectSql(JdbcStoreConfig<T> config) {
    return "SELECT id, document" + (config.isTimestamps() ? ", created, updated" : "")
        + " FROM " + config.getTable() + " WHERE id = ?"
        + (config.isSoftDeletes() ? " AND deleted IS NULL" : "");
  }

  @Override
  public boolean equals(Object another) {
    return another instanceof DefaultJdbcStrategy;
  }

  @Override
  public int hashCode() {
    return DefaultJdbcStrategy.class.getName().hashCode();
  }

  @Override
  public String toString() {
    return "DefaultJdbcStrategy";
  }
}
