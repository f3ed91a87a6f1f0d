package ro.dalvetec.servlet.monitoring;

import java.io.File;

import com.codahale.metrics.Gauge;

/**
 * The percentage of used space on the disk that holds the temporary folder, computed when read.
 */
public class DiskUsageGauge implements Gauge<Double> {

  @Override
  public Double getValue() {
    File tmpDir = new File(System.getProperty("java.io.tmpdir"));
    long total = tmpDir.getTotalSpace();
    return total == 0 ? 0 : 100.0 * (total - tmpDir.getUsableSpace()) / total;
  }
}
