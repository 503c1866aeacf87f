package supplier;

public class ClientSupplierFactory {

  // Builds the client on the first get() and hands back that same client after.
  public static <T> ClientSupplier<T> create(final ClientSupplier<T> builder) {
    return new ClientSupplier<T>() {
      T client;

      @Override
      public synchronized T get() {
        if (client == null) {
          client = builder.get();
        }
        return client;
      }
    };
  }
}
