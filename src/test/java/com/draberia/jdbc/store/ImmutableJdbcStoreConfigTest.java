/*
 * Checks what ImmutableJdbcStoreConfig and its builder are expected to do, using assertions on
 * built configs. Each test starts from required(), which sets the three attributes that build
 * refuses to do without. It then varies the optional values and reads back the statements,
 * defaults, listeners, equality and text. Statements come from DefaultJdbcStrategy unless a test
 * hands in EchoStrategy, whose output shows which builder values the strategy saw.
 */
package com.draberia.jdbc.store;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.draberia.jdbc.conn.ConnectionFactory;
import com.draberia.jdbc.store.strategy.JdbcStrategy;
import com.draberia.store.event.StoreListener;
import com.draberia.store.feature.HasId;

import org.junit.Test;

public class ImmutableJdbcStoreConfigTest {
  static class Doc implements HasId {
  }

  /**
   * Empty anonymous instances; first and second are distinct objects, so list assertions can tell
   * their order apart.
   */
  private final ConnectionFactory factory = new ConnectionFactory() {
  };
  private final StoreListener<Doc> first = new StoreListener<Doc>() {
  };
  private final StoreListener<Doc> second = new StoreListener<Doc>() {
  };

  /**
   * Returns a new builder each call, so settings made in one test never carry into another.
   */
  private ImmutableJdbcStoreConfig.Builder<Doc> required() {
    return ImmutableJdbcStoreConfig.<Doc>builder().connectionFactory(factory).clazz(Doc.class).table("docs");
  }

  /** Writes statements that show what it read of the config being built. */
  private static class EchoStrategy implements JdbcStrategy<Doc> {
    @Override
    public String getDeleteSql(JdbcStoreConfig<Doc> config) {
      // Echoes the flag the strategy saw; the tests expect the value set on the builder, not the
      // interface default.
      return "delete softDeletes=" + config.isSoftDeletes();
    }

    @Override
    public String getInsertSql(JdbcStoreConfig<Doc> config) {
      return "insert timestamps=" + config.isTimestamps();
    }

    @Override
    public String getSelectSql(JdbcStoreConfig<Doc> config) {
      return "select " + config.getTable();
    }
  }

  @Test
  public void requiredAttributesAloneGetTheDefaults() {
    // With only the required attributes set, every optional value takes its default: partition
    // size 100, both flags false and no listeners.
    ImmutableJdbcStoreConfig<Doc> config = required().build();
    assertEquals("INSERT INTO docs (id, document) VALUES (?, ?)", config.getInsertSql());
    assertEquals("SELECT id, document FROM docs WHERE id = ?", config.getSelectSql());
    assertEquals("DELETE FROM docs WHERE id = ?", config.getDeleteSql());
    assertEquals(100, config.getPartitionSize());
    assertFalse(config.isSoftDeletes());
    assertFalse(config.isTimestamps());
    assertTrue(config.getListeners().isEmpty());
  }

  @Test
  public void softDeletesAndTimestampsChangeTheStatements() {
    // Soft deletes change only the delete and select statements; the insert is the same as the
    // plain one.
    ImmutableJdbcStoreConfig<Doc> soft = required().softDeletes(true).build();
    assertEquals("INSERT INTO docs (id, document) VALUES (?, ?)", soft.getInsertSql());
    assertEquals("SELECT id, document FROM docs WHERE id = ? AND deleted IS NULL", soft.getSelectSql());
    assertEquals("UPDATE docs SET deleted = ? WHERE id = ?", soft.getDeleteSql());

    // Timestamps change only the insert and select statements; the delete stays a plain DELETE.
    ImmutableJdbcStoreConfig<Doc> stamped = required().timestamps(true).build();
    assertEquals("INSERT INTO docs (id, document, created, updated) VALUES (?, ?, ?, ?)", stamped.getInsertSql());
    assertEquals("SELECT id, document, created, updated FROM docs WHERE id = ?", stamped.getSelectSql());
    assertEquals("DELETE FROM docs WHERE id = ?", stamped.getDeleteSql());

    // With both flags, the timestamp columns go before FROM and the deleted filter after the id
    // condition.
    assertEquals("SELECT id, document, created, updated FROM docs WHERE id = ? AND deleted IS NULL",
        required().timestamps(true).softDeletes(true).build().getSelectSql());
  }

  @Test
  public void aGivenStrategyWritesTheStatementsFromTheBuildersValues() {
    EchoStrategy strategy = new EchoStrategy();
    // The flags are set after strategy(), yet the echoed statements show true, so the strategy is
    // expected to read the values as they stand at build.
    ImmutableJdbcStoreConfig<Doc> config = required().strategy(strategy).softDeletes(true).timestamps(true).build();
    assertSame(strategy, config.getStrategy());
    assertEquals("delete softDeletes=true", config.getDeleteSql());
    assertEquals("insert timestamps=true", config.getInsertSql());
    assertEquals("select docs", config.getSelectSql());
  }

  @Test
  public void missingOrNullRequiredAttributesAreRefused() {
    IllegalStateException none = assertThrows(IllegalStateException.class,
        () -> ImmutableJdbcStoreConfig.<Doc>builder().build());
    // The message names every missing required attribute, in the order connectionFactory, clazz,
    // table; once table is set, only the first two remain.
    assertTrue(none.getMessage(), none.getMessage().endsWith("[connectionFactory, clazz, table]"));
    IllegalStateException some = assertThrows(IllegalStateException.class,
        () -> ImmutableJdbcStoreConfig.<Doc>builder().table("docs").build());
    assertTrue(some.getMessage(), some.getMessage().endsWith("[connectionFactory, clazz]"));

    // A null is refused at the setter itself, with the attribute name as the message, instead of
    // waiting for build.
    NullPointerException nul = assertThrows(NullPointerException.class, () -> required().table(null));
    assertEquals("table", nul.getMessage());
  }

  @Test
  public void explicitZeroAndFalseAreKept() {
    // An explicit 0 is kept as given rather than falling back to the default of 100.
    ImmutableJdbcStoreConfig<Doc> config = required().partitionSize(0).softDeletes(false).build();
    assertEquals(0, config.getPartitionSize());
    assertFalse(config.isSoftDeletes());
    assertEquals("DELETE FROM docs WHERE id = ?", config.getDeleteSql());
  }

  @Test
  public void listenersAreAppendedOrReplacedAndFrozenAtBuild() {
    // addListeners and addAllListeners both append, in call order, giving [first, second].
    ImmutableJdbcStoreConfig.Builder<Doc> builder = required().addListeners(first).addAllListeners(asList(second));
    ImmutableJdbcStoreConfig<Doc> config = builder.build();
    assertEquals(asList(first, second), config.getListeners());

    // Appending after build leaves the built config's list at two entries, while the builder keeps
    // its own list: the next build has four, and listeners(...) replaces the whole list.
    builder.addListeners(first, second);
    assertEquals(asList(first, second), config.getListeners());
    assertEquals(asList(first, second, first, second), builder.build().getListeners());
    assertEquals(asList(second), builder.listeners(asList(second)).build().getListeners());
  }

  @Test
  public void fromCopiesEveryAttribute() {
    ImmutableJdbcStoreConfig<Doc> original = required().softDeletes(true).partitionSize(7).addListeners(first).build();
    ImmutableJdbcStoreConfig<Doc> copy = ImmutableJdbcStoreConfig.<Doc>builder().from(original).build();
    assertEquals(original, copy);
    assertEquals(original.hashCode(), copy.hashCode());

    // Changing one flag after from must break both equality and the hash.
    ImmutableJdbcStoreConfig<Doc> changed = ImmutableJdbcStoreConfig.<Doc>builder().from(original).timestamps(true).build();
    assertNotEquals(original, changed);
    assertNotEquals(original.hashCode(), changed.hashCode());
  }

  @Test
  public void sameValuesAreEqualAndPrinted() {
    ImmutableJdbcStoreConfig<Doc> config = required().build();
    assertEquals(config, required().build());
    assertEquals(config.hashCode(), required().build().hashCode());
    assertNotEquals(config, required().table("other").build());

    String text = config.toString();
    assertTrue(text, text.startsWith("JdbcStoreConfig{connectionFactory="));
    assertTrue(text, text.contains("deleteSql=DELETE FROM docs WHERE id = ?, "));
    assertTrue(text, text.contains("strategy=DefaultJdbcStrategy, "));
    // Expects the text to end with partitionSize, table, softDeletes and timestamps in that order.
    assertTrue(text, text.endsWith("partitionSize=100, table=docs, softDeletes=false, timestamps=false}"));
  }

  @Test
  public void aStatementThatReadsItselfIsACycle() {
    // This delete statement asks the config for its own delete statement; build is expected to
    // refuse with a message ending cycle[deleteSql] rather than recurse.
    JdbcStrategy<Doc> loop = new EchoStrategy() {
      @Override
      public String getDeleteSql(JdbcStoreConfig<Doc> config) {
        return config.getDeleteSql();
      }
    };
    IllegalStateException thrown = assertThrows(IllegalStateException.class, () -> required().strategy(loop).build());
    assertTrue(thrown.getMessage(), thrown.getMessage().endsWith("cycle[deleteSql]"));
  }
}
