package com.draberia.jdbc.store;

import com.draberia.jdbc.conn.ConnectionFactory;
import com.draberia.jdbc.store.strategy.JdbcStrategy;
import com.draberia.store.event.StoreListener;
import com.draberia.store.feature.HasId;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Booleans;

/**
 * Immutable implementation of {@link JdbcStoreConfig}.
 * <p>
 * Use the builder to create immutable instances: {@code ImmutableJdbcStoreConfig.builder()}.
 */
public final class ImmutableJdbcStoreConfig<T extends HasId> implements JdbcStoreConfig<T> {
  private final ConnectionFactory connectionFactory;
  private final String deleteSql;
  private final String insertSql;
  private final String selectSql;
  private final JdbcStrategy<T> strategy;
  private final Class<T> clazz;
  private final ImmutableList<StoreListener<T>> listeners;
  private final int partitionSize;
  private final String table;
  private final boolean softDeletes;
  private final boolean timestamps;
  private static final int STAGE_INITIALIZING = -1;
  private static final int STAGE_UNINITIALIZED = 0;
  private static final int STAGE_INITIALIZED = 1;

  private ImmutableJdbcStoreConfig(Builder<T> builder) {
    this.connectionFactory = builder.connectionFactory;
    this.clazz = builder.clazz;
    // The list is built here, so later changes to the same builder do not reach this instance.
    this.listeners = builder.listeners.build();
    this.table = builder.table;
    // Only values the caller actually set are pushed into the shim. Any attribute left unset falls
    // back to its interface default when its getter is first called.
    if (builder.strategy != null) {
      initShim.strategy(builder.strategy);
    }
    if (builder.partitionSizeIsSet()) {
      initShim.partitionSize(builder.partitionSize);
    }
    if (builder.softDeletesIsSet()) {
      initShim.softDeletes(builder.softDeletes);
    }
    if (builder.timestampsIsSet()) {
      initShim.timestamps(builder.timestamps);
    }
    // Each attribute is resolved at most once. A SQL default that reads strategy, softDeletes or
    // timestamps through a getter gets the shim's value, whichever order these calls run in.
    this.strategy = initShim.getStrategy();
    this.partitionSize = initShim.getPartitionSize();
    this.softDeletes = initShim.isSoftDeletes();
    this.timestamps = initShim.isTimestamps();
    this.deleteSql = initShim.getDeleteSql();
    this.insertSql = initShim.getInsertSql();
    this.selectSql = initShim.getSelectSql();
    // Dropping the shim makes every getter read the final fields from now on. Until then the
    // getters go through the shim, so an interface default that calls another getter gets the
    // resolved value instead of an unset field.
    this.initShim = null;
  }

  /**
   * This field initializer runs before the constructor body, so the shim exists when the body
   * pushes explicit values into it. It is volatile so getters read one consistent reference, and
   * transient so it stays out of serialized state.
   */
  private transient volatile InitShim initShim = new InitShim();

  // Resolves defaulted attributes during construction and detects cycles between their initializers.
  final class InitShim {
    private int strategyBuildStage = STAGE_UNINITIALIZED;
    private JdbcStrategy<T> strategy;

    private InitShim() {
    }

    JdbcStrategy<T> getStrategy() {
      // A stage still INITIALIZING here means this attribute's default has reached back to its own
      // getter. Without this check that would recurse without end.
      if (strategyBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (strategyBuildStage == STAGE_UNINITIALIZED) {
        strategyBuildStage = STAGE_INITIALIZING;
        // An interface default that returns null fails construction with a NullPointerException
        // naming the attribute.
        this.strategy = Objects.requireNonNull(getStrategyInitialize(), "strategy");
        strategyBuildStage = STAGE_INITIALIZED;
      }
      return this.strategy;
    }

    /**
     * An explicit value marks the attribute INITIALIZED, so its interface default is never called.
     */
    void strategy(JdbcStrategy<T> strategy) {
      this.strategy = strategy;
      strategyBuildStage = STAGE_INITIALIZED;
    }

    private int partitionSizeBuildStage = STAGE_UNINITIALIZED;
    private int partitionSize;

    int getPartitionSize() {
      if (partitionSizeBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (partitionSizeBuildStage == STAGE_UNINITIALIZED) {
        partitionSizeBuildStage = STAGE_INITIALIZING;
        // Primitive defaults need no null check. Any int, including zero or a negative value, is
        // accepted.
        this.partitionSize = getPartitionSizeInitialize();
        partitionSizeBuildStage = STAGE_INITIALIZED;
      }
      return this.partitionSize;
    }

    void partitionSize(int partitionSize) {
      this.partitionSize = partitionSize;
      partitionSizeBuildStage = STAGE_INITIALIZED;
    }

    private int softDeletesBuildStage = STAGE_UNINITIALIZED;
    private boolean softDeletes;

    boolean isSoftDeletes() {
      if (softDeletesBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (softDeletesBuildStage == STAGE_UNINITIALIZED) {
        softDeletesBuildStage = STAGE_INITIALIZING;
        this.softDeletes = isSoftDeletesInitialize();
        softDeletesBuildStage = STAGE_INITIALIZED;
      }
      return this.softDeletes;
    }

    void softDeletes(boolean softDeletes) {
      this.softDeletes = softDeletes;
      softDeletesBuildStage = STAGE_INITIALIZED;
    }

    private int timestampsBuildStage = STAGE_UNINITIALIZED;
    private boolean timestamps;

    boolean isTimestamps() {
      if (timestampsBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (timestampsBuildStage == STAGE_UNINITIALIZED) {
        timestampsBuildStage = STAGE_INITIALIZING;
        this.timestamps = isTimestampsInitialize();
        timestampsBuildStage = STAGE_INITIALIZED;
      }
      return this.timestamps;
    }

    void timestamps(boolean timestamps) {
      this.timestamps = timestamps;
      timestampsBuildStage = STAGE_INITIALIZED;
    }

    private int deleteSqlBuildStage = STAGE_UNINITIALIZED;
    private String deleteSql;

    String getDeleteSql() {
      if (deleteSqlBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (deleteSqlBuildStage == STAGE_UNINITIALIZED) {
        deleteSqlBuildStage = STAGE_INITIALIZING;
        this.deleteSql = Objects.requireNonNull(getDeleteSqlInitialize(), "deleteSql");
        deleteSqlBuildStage = STAGE_INITIALIZED;
      }
      return this.deleteSql;
    }

    private int insertSqlBuildStage = STAGE_UNINITIALIZED;
    private String insertSql;

    String getInsertSql() {
      if (insertSqlBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (insertSqlBuildStage == STAGE_UNINITIALIZED) {
        insertSqlBuildStage = STAGE_INITIALIZING;
        this.insertSql = Objects.requireNonNull(getInsertSqlInitialize(), "insertSql");
        insertSqlBuildStage = STAGE_INITIALIZED;
      }
      return this.insertSql;
    }

    private int selectSqlBuildStage = STAGE_UNINITIALIZED;
    private String selectSql;

    String getSelectSql() {
      if (selectSqlBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (selectSqlBuildStage == STAGE_UNINITIALIZED) {
        selectSqlBuildStage = STAGE_INITIALIZING;
        this.selectSql = Objects.requireNonNull(getSelectSqlInitialize(), "selectSql");
        selectSqlBuildStage = STAGE_INITIALIZED;
      }
      return this.selectSql;
    }

    /**
     * Lists every attribute whose initializer is still running, i.e. the chain that formed the
     * cycle. For example, the message can end in "cycle[deleteSql, strategy]".
     */
    private String formatInitCycleMessage() {
      List<String> attributes = new ArrayList<>();
      if (deleteSqlBuildStage == STAGE_INITIALIZING) attributes.add("deleteSql");
      if (insertSqlBuildStage == STAGE_INITIALIZING) attributes.add("insertSql");
      if (selectSqlBuildStage == STAGE_INITIALIZING) attributes.add("selectSql");
      if (strategyBuildStage == STAGE_INITIALIZING) attributes.add("strategy");
      if (partitionSizeBuildStage == STAGE_INITIALIZING) attributes.add("partitionSize");
      if (softDeletesBuildStage == STAGE_INITIALIZING) attributes.add("softDeletes");
      if (timestampsBuildStage == STAGE_INITIALIZING) attributes.add("timestamps");
      return "Cannot build JdbcStoreConfig, attribute initializers form cycle" + attributes;
    }
  }

  /**
   * JdbcStoreConfig.super calls the interface default directly. A plain getDeleteSql() call would
   * dispatch back to the override in this class and loop through the shim.
   */
  private String getDeleteSqlInitialize() {
    return JdbcStoreConfig.super.getDeleteSql();
  }

  private String getInsertSqlInitialize() {
    return JdbcStoreConfig.super.getInsertSql();
  }

  private String getSelectSqlInitialize() {
    return JdbcStoreConfig.super.getSelectSql();
  }

  private JdbcStrategy<T> getStrategyInitialize() {
    return JdbcStoreConfig.super.getStrategy();
  }

  private int getPartitionSizeInitialize() {
    return JdbcStoreConfig.super.getPartitionSize();
  }

  private boolean isSoftDeletesInitialize() {
    return JdbcStoreConfig.super.isSoftDeletes();
  }

  private boolean isTimestampsInitialize() {
    return JdbcStoreConfig.super.isTimestamps();
  }

  /**
   * @return The value of the {@code connectionFactory} attribute
   */
  @Override
  public ConnectionFactory getConnectionFactory() {
    return connectionFactory;
  }

  /**
   * @return The value of the {@code deleteSql} attribute
   */
  @Override
  public String getDeleteSql() {
    // The volatile field is read once into a local, so the null test and the use below see the
    // same reference.
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getDeleteSql()
        : this.deleteSql;
  }

  /**
   * @return The value of the {@code insertSql} attribute
   */
  @Override
  public String getInsertSql() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getInsertSql()
        : this.insertSql;
  }

  /**
   * @return The value of the {@code selectSql} attribute
   */
  @Override
  public String getSelectSql() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getSelectSql()
        : this.selectSql;
  }

  /**
   * @return The value of the {@code strategy} attribute
   */
  @Override
  public JdbcStrategy<T> getStrategy() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getStrategy()
        : this.strategy;
  }

  /**
   * @return The value of the {@code clazz} attribute
   */
  @Override
  public Class<T> getClazz() {
    return clazz;
  }

  /**
   * @return The value of the {@code listeners} attribute
   */
  @Override
  public ImmutableList<StoreListener<T>> getListeners() {
    return listeners;
  }

  /**
   * @return The value of the {@code partitionSize} attribute
   */
  @Override
  public int getPartitionSize() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getPartitionSize()
        : this.partitionSize;
  }

  /**
   * @return The value of the {@code table} attribute
   */
  @Override
  public String getTable() {
    return table;
  }

  /**
   * @return The value of the {@code softDeletes} attribute
   */
  @Override
  public boolean isSoftDeletes() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.isSoftDeletes()
        : this.softDeletes;
  }

  /**
   * @return The value of the {@code timestamps} attribute
   */
  @Override
  public boolean isTimestamps() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.isTimestamps()
        : this.timestamps;
  }

  /**
   * This instance is equal to all instances of {@code ImmutableJdbcStoreConfig} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    // instanceof is false for null, so equals(null) returns false.
    if (this == another) return true;
    return another instanceof ImmutableJdbcStoreConfig
        && equalTo((ImmutableJdbcStoreConfig<?>) another);
  }

  private boolean equalTo(ImmutableJdbcStoreConfig<?> another) {
    // No null checks are needed. The builder rejects null for the required attributes, the shim
    // rejects null strategy and SQL defaults, and listeners is always a built list.
    return connectionFactory.equals(another.connectionFactory)
        && deleteSql.equals(another.deleteSql)
        && insertSql.equals(another.insertSql)
        && selectSql.equals(another.selectSql)
        && strategy.equals(another.strategy)
        && clazz.equals(another.clazz)
        && listeners.equals(another.listeners)
        && partitionSize == another.partitionSize
        && table.equals(another.table)
        && softDeletes == another.softDeletes
        && timestamps == another.timestamps;
  }

  /**
   * Computes a hash code from attributes: {@code connectionFactory}, {@code deleteSql}, {@code insertSql}, {@code selectSql}, {@code strategy}, {@code clazz}, {@code listeners}, {@code partitionSize}, {@code table}, {@code softDeletes}, {@code timestamps}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    // Each step computes h = h * 33 + value, starting from 5381. For example, adding a value v
    // first gives 5381 * 33 + v = 177573 + v. Overflow wraps silently, which is harmless for a
    // hash.
    int h = 5381;
    h += (h << 5) + connectionFactory.hashCode();
    h += (h << 5) + deleteSql.hashCode();
    h += (h << 5) + insertSql.hashCode();
    h += (h << 5) + selectSql.hashCode();
    h += (h << 5) + strategy.hashCode();
    h += (h << 5) + clazz.hashCode();
    h += (h << 5) + listeners.hashCode();
    // The int is mixed in directly rather than through a hashCode call.
    h += (h << 5) + partitionSize;
    h += (h << 5) + table.hashCode();
    h += (h << 5) + Booleans.hashCode(softDeletes);
    h += (h << 5) + Booleans.hashCode(timestamps);
    return h;
  }

  /**
   * Prints the immutable value {@code JdbcStoreConfig} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    // Every field is non-null after construction, so omitNullValues drops nothing here.
    return MoreObjects.toStringHelper("JdbcStoreConfig")
        .omitNullValues()
        .add("connectionFactory", connectionFactory)
        .add("deleteSql", deleteSql)
        .add("insertSql", insertSql)
        .add("selectSql", selectSql)
        .add("strategy", strategy)
        .add("clazz", clazz)
        .add("listeners", listeners)
        .add("partitionSize", partitionSize)
        .add("table", table)
        .add("softDeletes", softDeletes)
        .add("timestamps", timestamps)
        .toString();
  }

  /**
   * Creates a builder for {@link ImmutableJdbcStoreConfig ImmutableJdbcStoreConfig}.
   * @return A new ImmutableJdbcStoreConfig builder
   */
  public static <T extends HasId> ImmutableJdbcStoreConfig.Builder<T> builder() {
    return new ImmutableJdbcStoreConfig.Builder<T>();
  }

  /**
   * Builds instances of type {@link ImmutableJdbcStoreConfig ImmutableJdbcStoreConfig}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code ImmutableJdbcStoreConfig.Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder<T extends HasId> {
    /**
     * Required-attribute bits. A set bit means the attribute is still missing.
     */
    private static final long INIT_BIT_CONNECTION_FACTORY = 0x1L;
    private static final long INIT_BIT_CLAZZ = 0x2L;
    private static final long INIT_BIT_TABLE = 0x4L;
    /**
     * Optional bits live in a separate long, so reusing the values 0x1 to 0x4 does not clash with
     * the required bits.
     */
    private static final long OPT_BIT_PARTITION_SIZE = 0x1L;
    private static final long OPT_BIT_SOFT_DELETES = 0x2L;
    private static final long OPT_BIT_TIMESTAMPS = 0x4L;
    /**
     * 0x7 starts with all three required bits set. Each required setter clears its bit, and
     * build() accepts only 0.
     */
    private long initBits = 0x7L;
    private long optBits;

    private ConnectionFactory connectionFactory;
    /**
     * strategy has no init bit. If it stays null here, the constructor falls back to the interface
     * default.
     */
    private JdbcStrategy<T> strategy;
    private Class<T> clazz;
    private ImmutableList.Builder<StoreListener<T>> listeners = ImmutableList.builder();
    private int partitionSize;
    private String table;
    private boolean softDeletes;
    private boolean timestamps;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code JdbcStoreConfig} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Collection elements and entries will be added, not replaced.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder<T> from(JdbcStoreConfig<T> instance) {
      Objects.requireNonNull(instance, "instance");
      connectionFactory(instance.getConnectionFactory());
      strategy(instance.getStrategy());
      clazz(instance.getClazz());
      addAllListeners(instance.getListeners());
      partitionSize(instance.getPartitionSize());
      table(instance.getTable());
      softDeletes(instance.isSoftDeletes());
      timestamps(instance.isTimestamps());
      // This copies resolved values, including defaulted ones. They become explicit in the new
      // builder, so its build never recomputes those defaults. Listeners are appended to any
      // already added, not replaced.
      return this;
    }

    /**
     * Initializes the value for the {@link JdbcStoreConfig#getConnectionFactory() connectionFactory} attribute.
     * @param connectionFactory The value for connectionFactory 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder<T> connectionFactory(ConnectionFactory connectionFactory) {
      // Calling a setter again overwrites the earlier value. The bit is simply cleared again.
      this.connectionFactory = Objects.requireNonNull(connectionFactory, "connectionFactory");
      initBits &= ~INIT_BIT_CONNECTION_FACTORY;
      return this;
    }

    /**
     * Initializes the value for the {@link JdbcStoreConfig#getStrategy() strategy} attribute.
     * @param strategy The value for strategy 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder<T> strategy(JdbcStrategy<T> strategy) {
      this.strategy = Objects.requireNonNull(strategy, "strategy");
      return this;
    }

    /**
     * Initializes the value for the {@link JdbcStoreConfig#getClazz() clazz} attribute.
     * @param clazz The value for clazz 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder<T> clazz(Class<T> clazz) {
      this.clazz = Objects.requireNonNull(clazz, "clazz");
      initBits &= ~INIT_BIT_CLAZZ;
      return this;
    }

    /**
     * Adds one element to {@link JdbcStoreConfig#getListeners() listeners} list.
     * @param element A listeners element
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder<T> addListeners(StoreListener<T> element) {
      // Guava's ImmutableList.Builder rejects null elements with a NullPointerException.
      this.listeners.add(element);
      return this;
    }

    /**
     * Adds elements to {@link JdbcStoreConfig#getListeners() listeners} list.
     * @param elements An array of listeners elements
     * @return {@code this} builder for use in a chained invocation
     */
    @SafeVarargs
    public final Builder<T> addListeners(StoreListener<T>... elements) {
      this.listeners.add(elements);
      return this;
    }

    /**
     * Sets or replaces all elements for {@link JdbcStoreConfig#getListeners() listeners} list.
     * @param elements An iterable of listeners elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder<T> listeners(Iterable<? extends StoreListener<T>> elements) {
      // A fresh list builder discards listeners added earlier. addAllListeners, by contrast,
      // appends.
      this.listeners = ImmutableList.builder();
      return addAllListeners(elements);
    }

    /**
     * Adds elements to {@link JdbcStoreConfig#getListeners() listeners} list.
     * @param elements An iterable of listeners elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder<T> addAllListeners(Iterable<? extends StoreListener<T>> elements) {
      this.listeners.addAll(elements);
      return this;
    }

    /**
     * Initializes the value for the {@link JdbcStoreConfig#getPartitionSize() partitionSize} attribute.
     * @param partitionSize The value for partitionSize 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder<T> partitionSize(int partitionSize) {
      // No range check is made. Zero or negative sizes are passed through as given, and the opt
      // bit keeps the interface default from replacing them.
      this.partitionSize = partitionSize;
      optBits |= OPT_BIT_PARTITION_SIZE;
      return this;
    }

    /**
     * Initializes the value for the {@link JdbcStoreConfig#getTable() table} attribute.
     * @param table The value for table 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder<T> table(String table) {
      this.table = Objects.requireNonNull(table, "table");
      initBits &= ~INIT_BIT_TABLE;
      return this;
    }

    /**
     * Initializes the value for the {@link JdbcStoreConfig#isSoftDeletes() softDeletes} attribute.
     * @param softDeletes The value for softDeletes 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder<T> softDeletes(boolean softDeletes) {
      // The opt bit records that false was set on purpose, as distinct from the field's unset
      // default of false.
      this.softDeletes = softDeletes;
      optBits |= OPT_BIT_SOFT_DELETES;
      return this;
    }

    /**
     * Initializes the value for the {@link JdbcStoreConfig#isTimestamps() timestamps} attribute.
     * @param timestamps The value for timestamps 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder<T> timestamps(boolean timestamps) {
      this.timestamps = timestamps;
      optBits |= OPT_BIT_TIMESTAMPS;
      return this;
    }

    /**
     * Builds a new {@link ImmutableJdbcStoreConfig ImmutableJdbcStoreConfig}.
     * @return An immutable instance of JdbcStoreConfig
     * @throws IllegalStateException if any required attributes are missing
     */
    public ImmutableJdbcStoreConfig<T> build() {
      // Fails before construction if connectionFactory, clazz or table was never set. The message
      // names each one missing.
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableJdbcStoreConfig<T>(this);
    }

    /**
     * True only after partitionSize(int) was called, even if it was called with 0.
     */
    private boolean partitionSizeIsSet() {
      return (optBits & OPT_BIT_PARTITION_SIZE) != 0;
    }

    private boolean softDeletesIsSet() {
      return (optBits & OPT_BIT_SOFT_DELETES) != 0;
    }

    private boolean timestampsIsSet() {
      return (optBits & OPT_BIT_TIMESTAMPS) != 0;
    }

    /**
     * For example, with only table set the message ends in "[connectionFactory, clazz]".
     */
    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_CONNECTION_FACTORY) != 0) attributes.add("connectionFactory");
      if ((initBits & INIT_BIT_CLAZZ) != 0) attributes.add("clazz");
      if ((initBits & INIT_BIT_TABLE) != 0) attributes.add("table");
      return "Cannot build JdbcStoreConfig, some of required attributes are not set " + attributes;
    }
  }
}
