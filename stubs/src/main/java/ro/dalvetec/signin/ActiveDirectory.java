package ro.dalvetec.signin;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

/**
 * Stand-in for an Active Directory server, the directory of the admin Active Directory login (none
 * can be had here): a directory in memory (UnboundID's LDAP server) with, under
 * <code>dc=example,dc=com</code>, the users <code>alice</code> (password <code>alice-secret</code>,
 * member of <code>cn=webapp-admins,ou=groups,dc=example,dc=com</code>) and <code>bob</code>
 * (<code>bob-secret</code>, no group), with their <code>userPrincipalName</code>
 * (<code>alice@example.com</code>), by which they bind, as in an Active Directory. From the command
 * line, after the build, on localhost:10389:
 *
 * <pre>
 * mvn -B -q exec:java -pl stubs -Dexec.mainClass=ro.dalvetec.signin.ActiveDirectory -Dexec.args=10389
 * </pre>
 */
public final class ActiveDirectory {

  private static final String BASE = "dc=example,dc=com";

  private ActiveDirectory() {
  }

  /**
   * @param port The port on localhost, 0 for a free one.
   * @return The started directory.
   * @throws Exception When it cannot start.
   */
  public static InMemoryDirectoryServer start(int port) throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
    // userPrincipalName and memberOf are Active Directory's, not in the standard schema.
    config.setSchema(null);
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
    InMemoryDirectoryServer[] directory = new InMemoryDirectoryServer[1];
    config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
      @Override
      public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
        SimpleBindRequest bind = request.getRequest();
        if (bind.getBindDN().contains("@")) {
          SearchResultEntry user = directory[0].searchForEntry(BASE, SearchScope.SUB,
              Filter.createEqualityFilter("userPrincipalName", bind.getBindDN()));
          if (user == null) {
            throw new LDAPException(ResultCode.INVALID_CREDENTIALS);
          }
          request.setRequest(new SimpleBindRequest(user.getDN(), bind.getPassword().getValue()));
        }
      }
    });
    directory[0] = new InMemoryDirectoryServer(config);
    directory[0].add("dn: " + BASE, "objectClass: domain", "dc: example");
    directory[0].add("dn: cn=alice," + BASE, "objectClass: user", "cn: alice", "userPrincipalName: alice@example.com",
        "userPassword: alice-secret", "memberOf: cn=webapp-admins,ou=groups," + BASE);
    directory[0].add("dn: cn=bob," + BASE, "objectClass: user", "cn: bob", "userPrincipalName: bob@example.com",
        "userPassword: bob-secret");
    directory[0].startListening();
    return directory[0];
  }

  /**
   * Starts the directory from the command line.
   *
   * @param args The port.
   * @throws Exception When it cannot start.
   */
  public static void main(String[] args) throws Exception {
    InMemoryDirectoryServer directory = start(Integer.parseInt(args[0]));
    System.out.println("Directory at ldap://localhost:" + directory.getListenPort() + "/");
    Thread.currentThread().join();
  }
}
