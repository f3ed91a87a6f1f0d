package ro.dalvetec.security;

import java.security.PrivilegedExceptionAction;

/**
 * Stand-in for the editor engine's security sandbox (the engine is not part of this code): code
 * here runs under no restricting policy, so an action that opens connections simply runs.
 */
public class Sandbox {

  private Sandbox() {
  }

  /**
   * Runs an action that may open outgoing connections.
   *
   * @param action The action.
   * @param <T> The type of its result.
   * @return The action's result.
   * @throws Exception What the action throws.
   */
  public static <T> T runInSafeConnectContext(PrivilegedExceptionAction<T> action) throws Exception {
    return action.run();
  }
}
