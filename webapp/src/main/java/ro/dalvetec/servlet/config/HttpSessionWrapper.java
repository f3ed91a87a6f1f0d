/*
 * Passes each HttpSession call to the delegate session with the same arguments and returns its
 * result unchanged, keeping no state beyond that reference, so attributes set through the wrapper
 * are seen through the delegate and the other way round. The deprecated members are forwarded too,
 * which is what the suppressed warning covers.
 */
package ro.dalvetec.servlet.config;

import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * An {@link HttpSession} that forwards every call to another session. Subclasses override the calls
 * they change.
 */
@SuppressWarnings("deprecation")
public class HttpSessionWrapper implements HttpSession {

  /**
   * The wrapped session.
   */
  private final HttpSession delegate;

  /**
   * @param delegate The wrapped session.
   */
  public HttpSessionWrapper(HttpSession delegate) {
    // No null check here: a null delegate fails with NullPointerException only at the first
    // forwarded call.
    this.delegate = delegate;
  }

  @Override
  public long getCreationTime() {
    return delegate.getCreationTime();
  }

  @Override
  public String getId() {
    return delegate.getId();
  }

  @Override
  public long getLastAccessedTime() {
    return delegate.getLastAccessedTime();
  }

  @Override
  public ServletContext getServletContext() {
    return delegate.getServletContext();
  }

  @Override
  public void setMaxInactiveInterval(int interval) {
    delegate.setMaxInactiveInterval(interval);
  }

  @Override
  public int getMaxInactiveInterval() {
    return delegate.getMaxInactiveInterval();
  }

  @Override
  public javax.servlet.http.HttpSessionContext getSessionContext() {
    return delegate.getSessionContext();
  }

  @Override
  public Object getAttribute(String name) {
    return delegate.getAttribute(name);
  }

  /**
   * The deprecated attribute calls go straight to the delegate rather than through getAttribute
   * and its kin, so a subclass that changes an attribute call must override its deprecated twin
   * too.
   */
  @Override
  public Object getValue(String name) {
    return delegate.getValue(name);
  }

  @Override
  public Enumeration<String> getAttributeNames() {
    return delegate.getAttributeNames();
  }

  @Override
  public String[] getValueNames() {
    return delegate.getValueNames();
  }

  @Override
  public void setAttribute(String name, Object value) {
    delegate.setAttribute(name, value);
  }

  @Override
  public void putValue(String name, Object value) {
    delegate.putValue(name, value);
  }

  @Override
  public void removeAttribute(String name) {
    delegate.removeAttribute(name);
  }

  @Override
  public void removeValue(String name) {
    delegate.removeValue(name);
  }

  /**
   * Ends the delegate session itself; the wrapper has nothing of its own to reset.
   */
  @Override
  public void invalidate() {
    delegate.invalidate();
  }

  @Override
  public boolean isNew() {
    return delegate.isNew();
  }
}
