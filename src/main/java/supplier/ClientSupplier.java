package supplier;

public interface ClientSupplier<T> {
  T get();
}
