package WellaVan;

// The client for callbacks from the native model.
public interface ModelClient {
}
