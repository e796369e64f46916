package com.draberia.jdbc.store;

import com.draberia.jdbc.conn.ConnectionFactory;
import com.draberia.jdbc.store.strategy.DefaultJdbcStrategy;
import com.draberia.jdbc.store.strategy.JdbcStrategy;
import com.draberia.store.event.StoreListener;
import com.draberia.store.feature.HasId;

import java.util.List;

/**
 * Configuration of a JDBC document store that keeps documents of type {@code T} in one table.
 * <p>
 * Build immutable instances with {@code ImmutableJdbcStoreConfig.builder()}.
 */
public interface JdbcStoreConfig<T extends HasId> {
  /**
   * @return The factory that opens the store's connections
   */
  ConnectionFactory getConnectionFactory();

  /**
   * @return The statement that deletes a document, as the strategy writes it for this config
   */
  default String getDeleteSql() {
    return getStrategy().getDeleteSql(this);
  }

  /**
   * @return The statement that inserts a document, as the strategy writes it for this config
   */
  default String getInsertSql() {
    return getStrategy().getInsertSql(this);
  }

  /**
   * @return The statement that selects a document by id, as the strategy writes it for this config
   */
  default String getSelectSql() {
    return getStrategy().getSelectSql(this);
  }

  /**
   * @return The strategy that writes the store's SQL; by default standard SQL
   */
  default JdbcStrategy<T> getStrategy() {
    return new DefaultJdbcStrategy<>();
  }

  /**
   * @return The class of the stored documents
   */
  Class<T> getClazz();

  /**
   * @return The listeners told of the store's changes
   */
  List<StoreListener<T>> getListeners();

  /**
   * @return How many documents the store handles in one batch; by default 100
   */
  default int getPartitionSize() {
    return 100;
  }

  /**
   * @return The table that holds the documents
   */
  String getTable();

  /**
   * @return Whether a delete marks the document deleted instead of removing its row; by default false
   */
  default boolean isSoftDeletes() {
    return false;
  }

  /**
   * @return Whether the table keeps created and updated times; by default false
   */
  default boolean isTimestamps() {
    return false;
  }
}
