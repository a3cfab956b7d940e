package WellaVan;

/**
 * The client of a Model, for callbacks from the engine (the engine makes none here).
 */
public interface ModelClient {
}
