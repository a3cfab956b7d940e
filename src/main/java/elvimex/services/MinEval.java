package elvimex.services;

/**
 * The function a fit minimises: evaluated at the parameter values last committed to the model.
 */
public interface MinEval {
  double eval() throws Exception;
}
