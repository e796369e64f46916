import com.draberia.jdbc.conn.ConnectionFactory;
import com.draberia.jdbc.store.ImmutableJdbcStoreConfig;
import com.draberia.store.event.StoreListener;
import com.draberia.store.feature.HasId;

/**
 * Builds three configs of a small document store and prints what they hold.
 */
public class Example {
  /** The stored document. */
  static class Note implements HasId {
  }

  /** Stands for the caller's connection factory; this example opens no connection. */
  static class Connections implements ConnectionFactory {
    @Override
    public String toString() {
      return "Connections";
    }
  }

  /** Stands for a listener of the store's changes. */
  static class AuditListener implements StoreListener<Note> {
    @Override
    public String toString() {
      return "AuditListener";
    }
  }

  public static void main(String[] args) {
    ImmutableJdbcStoreConfig<Note> plain = ImmutableJdbcStoreConfig.<Note>builder()
        .connectionFactory(new Connections())
        .clazz(Note.class)
        .table("notes")
        .build();
    System.out.println(plain.getInsertSql());
    System.out.println(plain.getSelectSql());
    System.out.println(plain.getDeleteSql());

    ImmutableJdbcStoreConfig<Note> full = ImmutableJdbcStoreConfig.<Note>builder()
        .from(plain)
        .softDeletes(true)
        .timestamps(true)
        .partitionSize(500)
        .addListeners(new AuditListener())
        .build();
    System.out.println(full);

    try {
      ImmutableJdbcStoreConfig.<Note>builder().connectionFactory(new Connections()).clazz(Note.class).build();
    } catch (IllegalStateException e) {
      System.out.println(e.getMessage());
    }
  }
}
