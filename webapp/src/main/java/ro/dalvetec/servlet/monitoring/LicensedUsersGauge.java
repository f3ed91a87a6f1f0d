package ro.dalvetec.servlet.monitoring;

import com.codahale.metrics.Gauge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.ecss.webapp.licensing.LicenseManager;

/**
 * The number of users that hold a licence, asked from the licence server when read. When the
 * licence server refuses, no user holds a licence.
 */
public class LicensedUsersGauge implements Gauge<Integer> {

  private static final Logger log = LoggerFactory.getLogger(LicensedUsersGauge.class);

  @Override
  public Integer getValue() {
    try {
      return LicenseManager.getLicensedUsersCount();
    } catch (LicenseManager.LicenseException e) {
      log.debug(e.getMessage(), e);
      return 0;
    }
  }
}
