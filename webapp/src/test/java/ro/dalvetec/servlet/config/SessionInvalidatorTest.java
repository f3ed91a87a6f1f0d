/*
 * Exercises SessionInvalidator with no web server: a Shiro subject is bound to the thread by hand,
 * and SessionFilter's thread-local holds the id of the current user session. Replacing the session
 * must happen only when the requested id matches that thread-local. The old session id is then
 * remembered as superseded, and the attributes move to the new session. unbind clears both thread
 * bindings after each test so that they cannot leak into the next one.
 */
package ro.dalvetec.servlet.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Replacing the current session and detecting the superseded ones.
 */
class SessionInvalidatorTest {

  /**
   * JUnit's default lifecycle makes a new test instance for each test, so each test gets its own
   * invalidator and its own record of superseded ids.
   */
  private final SessionInvalidator invalidator = new SessionInvalidator();

  @AfterEach
  void unbind() {
    ThreadContext.remove();
    SessionFilter.SESSION_ID_THREAD_LOCAL.remove();
  }

  @Test
  void replacesTheSessionOfTheCurrentUserSessionOnly() {
    // A DefaultSecurityManager without realms is enough here: getSession creates a session with an
    // id, and no login happens.
    Subject subject = new Subject.Builder(new DefaultSecurityManager()).buildSubject();
    ThreadContext.bind(subject);
    Session session = subject.getSession();
    // The internal id stored in the session is what prepareSessionForAddingPrivileges compares
    // with its argument and with the thread-local set below.
    session.setAttribute("internal-session-id", "user-1");
    session.setAttribute("key", "value");
    String oldId = session.getId().toString();
    SessionFilter.SESSION_ID_THREAD_LOCAL.set("user-1");

    // "user-2" is not the current user session, so the session keeps its id and nothing is
    // recorded as superseded.
    invalidator.prepareSessionForAddingPrivileges("user-2");
    assertEquals(oldId, subject.getSession().getId().toString());
    assertFalse(invalidator.wasSuperseededRecently(oldId));

    // With the matching id, the subject gets a session with a new id that carries over both the
    // internal id and the other attributes.
    invalidator.prepareSessionForAddingPrivileges("user-1");
    Session newSession = subject.getSession();
    assertNotEquals(oldId, newSession.getId().toString());
    assertEquals("user-1", newSession.getAttribute("internal-session-id"));
    assertEquals("value", newSession.getAttribute("key"));

    // The old id is recognized even with a route suffix after "." or ":". The new id, null and
    // unknown ids are not superseded and have no invalidation context.
    assertTrue(invalidator.wasSuperseededRecently(oldId));
    assertTrue(invalidator.wasSuperseededRecently(oldId + ".node1"));
    assertTrue(invalidator.wasSuperseededRecently(oldId + ":node1"));
    assertTrue(invalidator.getInvalidationContext(oldId).startsWith("superseded session cookie refresh at "));
    assertFalse(invalidator.wasSuperseededRecently(newSession.getId().toString()));
    assertFalse(invalidator.wasSuperseededRecently(null));
    assertNull(invalidator.getInvalidationContext("unknown"));
  }

  @Test
  void withoutRequestNothingIsReplaced() {
    // With nothing bound to the thread, neither overload replaces anything or binds a subject.
    invalidator.prepareSessionForAddingPrivileges();
    invalidator.prepareSessionForAddingPrivileges("user-1");
    assertNull(ThreadContext.getSubject());
  }
}
