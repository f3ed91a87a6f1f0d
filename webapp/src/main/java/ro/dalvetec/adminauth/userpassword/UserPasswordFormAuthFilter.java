/*
 * Shiro form-login filter for the admin page that throttles logins and answers with status codes
 * rather than redirects. executeLogin refuses more than ten concurrent attempts with 429, then
 * sleeps for a delay that grows with recent failures before handing over to Shiro. onLoginSuccess
 * and onLoginFailure update a shared failure counter, which a timer clears one hour after the
 * latest failure. Unauthenticated .html requests get the login page body directly, and other
 * requests get 401.
 */
package ro.dalvetec.adminauth.userpassword;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.filter.authc.FormAuthenticationFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.servlet.config.CacheControlFilter;
import ro.dalvetec.servlet.config.CspFilter;
import ro.dalvetec.servlet.config.FramePolicyFilter;
import ro.dalvetec.servlet.config.SessionInvalidator;

public class UserPasswordFormAuthFilter extends FormAuthenticationFilter {

  private final static Logger log = LoggerFactory.getLogger(UserPasswordFormAuthFilter.class);

  
  /**
   * One instance per filter, shared by all requests. The counter is atomic, and its reset runs on
   * a daemon timer thread, so that thread does not keep the JVM alive.
   */
  private class AdminAccountLockutManager {
    
    private Timer timer = new Timer(true);
    private AtomicInteger failedLoginsCounter = new AtomicInteger(0);
    private TimerTask clearCounterTask;  
  
    /**
     * A success cancels any pending reset and zeroes the counter at once, so the next attempt has
     * no delay.
     */
    public void registerSuccessfulLogin(HttpServletRequest request) {
      log.info("Successful login to the Administration page from {}", getClientIp(request));
      if(clearCounterTask != null) {
        clearCounterTask.cancel();
      }
      failedLoginsCounter.set(0);
    }
    
  
    public void registerFailedLogin(HttpServletRequest request) {
      log.warn("Failed login to the Administration page from {}", getClientIp(request));
      if(clearCounterTask != null)  {
        clearCounterTask.cancel();
      }
      
      // Each failure cancels the pending reset and schedules a new one, so the counter clears only
      // after a full hour with no failure.
      TimerTask task = new TimerTask() {
        
        @Override
        public void run() {
          failedLoginsCounter.set(0);
        }
      };
      clearCounterTask = task;
      timer.schedule(task, Duration.ofHours(1).toMillis());
    
      failedLoginsCounter.incrementAndGet();
    }
  
    
    /**
     * @return The delay to apply before the next login attempt, growing with the number of failed logins,
     * or an empty optional if there were no failed logins.
     */
    public Optional<Duration> getAdminAccountLockout() {
      int failedLogins = failedLoginsCounter.get();
      Optional<Duration> result = Optional.empty();
      if(failedLogins != 0) {
        // Three seconds per failure, capped at 40. One failure waits 3 s, five wait 15 s, and
        // fourteen or more wait 40 s, since 3 × 14 = 42.
        result = Optional.of(Duration.ofSeconds(Math.min(3*failedLogins, 40))); 
      }
      
      return result;
    }
  }
  
  private AdminAccountLockutManager adminAccountLockoutManager = new AdminAccountLockutManager();
  /**
   * Counts requests currently inside executeLogin. The finally block decrements it on every path,
   * including the 429 refusal, so each increment is paired.
   */
  private AtomicInteger ongoingLoginRequests = new AtomicInteger(0);
  
@Override
protected boolean executeLogin(ServletRequest request, ServletResponse response) throws Exception {
  try {
    HttpServletResponse resp = (HttpServletResponse) response;
    CacheControlFilter.addNoCacheHeaders(resp);
    // Requests still sleeping out a lockout count too. The eleventh concurrent one is the first
    // refused.
    if(ongoingLoginRequests.incrementAndGet() > 10) {
      // Too Many Requests
      resp.setStatus(429);
      log.warn("Denied login to Administratin because too many ongoing attempts. {}", getClientIp((HttpServletRequest) request));
      return false;
    }
    
    Optional<Duration> lockout = adminAccountLockoutManager.getAdminAccountLockout();
    if(lockout.isPresent()) {
      log.debug("Delay login attempt to Administratin page by {}s", lockout.get().toSeconds());
      // The delay blocks the request thread before the credentials are checked, whether or not
      // this attempt will succeed.
      Thread.sleep(lockout.get().toMillis());
    }
    SessionInvalidator sessionInvalidator = SessionInvalidator.getOrCreate(request.getServletContext());
    // Runs before super.executeLogin, which authenticates the token and then calls onLoginSuccess
    // or onLoginFailure.
    sessionInvalidator.prepareSessionForAddingPrivileges();
    return super.executeLogin(request, response);
  } finally {
    ongoingLoginRequests.decrementAndGet();
  }
}


  @Override
  protected void saveRequestAndRedirectToLogin(ServletRequest request, ServletResponse response) throws IOException {
    HttpServletRequest req = (HttpServletRequest) request;
    HttpServletResponse res = (HttpServletResponse) response;

    String path = req.getRequestURI();
    // Page requests get the login HTML in place of the requested page, with no redirect and no
    // saved request.
    if(path.endsWith(".html")) {
      String rootPath = request.getServletContext().getRealPath("/");
      File admLoginPage = new File(rootPath, "WEB-INF/adm_pgs/adm-login.html");
      // Headers are set before the body is copied, because they cannot change once the response is
      // committed.
      addAdminLoginResponseHeaders(req, res);
     
      ServletOutputStream responseStream = response.getOutputStream();
      Files.copy(admLoginPage, responseStream);
      response.flushBuffer();
    } else {
      res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }
  }


  private void addAdminLoginResponseHeaders(HttpServletRequest request, HttpServletResponse response) {
    response.setContentType("text/html");;
    
    CacheControlFilter.addNoCacheHeaders(response);
    FramePolicyFilter.addFramePolicyHeader(response);
    CspFilter.addCspHeader(request, response);
  }
  
  
  @Override
  protected boolean onLoginSuccess(AuthenticationToken token, Subject subject, ServletRequest request, ServletResponse response) throws Exception {
    adminAccountLockoutManager.registerSuccessfulLogin((HttpServletRequest) request);
    HttpServletResponse resp = (HttpServletResponse) response;
    resp.setStatus(HttpServletResponse.SC_OK);
    // Returning false stops the chain, so the client gets just the 200 status and no redirect to a
    // saved URL.
    return false;
  }
    
    
    @Override
  protected boolean onLoginFailure(AuthenticationToken token, AuthenticationException e, ServletRequest request, ServletResponse response) {
    // Logs the failure, extends the lockout and answers 401, and returning false stops the chain.
    log.warn(e.getMessage(), e);
    adminAccountLockoutManager.registerFailedLogin((HttpServletRequest) request);
    HttpServletResponse resp = (HttpServletResponse) response;
    resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
     return false; 
  }

  
  @Override
  protected String getPassword(ServletRequest request) {
    // Returns the password parameter exactly as sent, or null when it is absent.
    return request.getParameter(getPasswordParam());
  }
  
  
  private String getClientIp(HttpServletRequest request) {
    // Takes the X-Forwarded-For header value as given, which may list several addresses, and uses
    // the socket address only when the header is absent.
    String ipAddress = request.getHeader("X-FORWARDED-FOR");
    if (ipAddress == null) {
        ipAddress = request.getRemoteAddr();
    }
    return ipAddress;
  }
}
