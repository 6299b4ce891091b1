/*
 * Tests Config. It reads settings from webapps/sys/config.ini under the NS_WDIR system property
 * and keywords from .hpd_sp/hpd.conf under HPD_ROOT, keeping what it finds in static fields. Each
 * test calls reset first, and tearDown calls it again, so cached state from one test never reaches
 * the next. ProxyCommunicationTest reuses reset and write.
 */
package com.dorrerio.proto.proxy;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /** Clears what Config caches and points NS_WDIR and HPD_ROOT at the given folders (null clears). */
  static void reset(File workDir, File hpdRoot) {
    // These fields are static, so a value a test set would stay visible to every later test unless
    // it is nulled here.
    Config.workPath = null;
    Config.configProp = null;
    Config.setupMode = 0;
    Config.hpdRootPath = null;
    setProperty("NS_WDIR", workDir);
    setProperty("HPD_ROOT", hpdRoot);
  }

  private static void setProperty(String name, File dir) {
    if (dir == null)
      System.clearProperty(name);
    else
      System.setProperty(name, dir.getPath());
  }

  static File write(File file, String text) throws IOException {
    // Missing parent folders are made first, so a nested path such as webapps/sys/config.ini can
    // be written into a fresh temporary folder.
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
    return file;
  }

  @After public void tearDown() {
    reset(null, null);
  }

  @Test public void getValueReadsConfigIniUnderNsWdir() throws IOException {
    reset(folder.getRoot(), null);
    // The value is padded with spaces and the test expects "2", so Config trims it. A key that is
    // absent gives "" rather than null.
    write(new File(folder.getRoot(), "webapps/sys/config.ini"), "netfunction.proto.proxy.proxyMode =  2  \n");
    assertEquals("2", Config.getValue("netfunction.proto.proxy.proxyMode"));
    assertEquals("", Config.getValue("netfunction.proto.proxy.controllerURL"));
  }

  @Test public void addConfigParamChangesTheValueInMemory() {
    reset(folder.getRoot(), null);
    Config.addConfigParam("netfunction.proto.proxy.proxyMode", "0");
    assertEquals("0", Config.getValue("netfunction.proto.proxy.proxyMode"));
  }

  @Test public void pathToConfigLeavesTheBasePathAlone() {
    reset(folder.getRoot(), null);
    String first = Config.pathToConfig();
    assertEquals(folder.getRoot().getPath() + "/webapps/sys/", first);
    assertEquals(folder.getRoot().getPath(), Config.getBasePath());
    assertEquals(first, Config.pathToConfig());

    // With NS_WDIR cleared, the expected path falls back to /tmp/protoProxy/config/.
    reset(null, null);
    assertEquals("/tmp/protoProxy/config/", Config.pathToConfig());
  }

  @Test public void keywordOfTheActivatedHpd() throws IOException {
    reset(null, folder.getRoot());
    Config conf = new Config();
    // hpd.conf does not exist yet, and a missing file gives "".
    assertEquals("", conf.getKeywordValueFromActiavtedHPD("HPD_PORT"));

    // The "# HPD_PORT 1" line must be skipped as a comment. The value is everything after the
    // keyword, so "8080,8090" comes back whole, and an unknown keyword gives "".
    write(new File(folder.getRoot(), ".hpd_sp/hpd.conf"), "# HPD_PORT 1\n\nHPD_SERVER_ADDRESS localhost\nHPD_PORT 8080,8090\n");
    assertEquals("8080,8090", conf.getKeywordValueFromActiavtedHPD("HPD_PORT"));
    assertEquals("", conf.getKeywordValueFromActiavtedHPD("HPD_MODE"));
  }

  @Test public void readFileDropsCommentsAndEmptyLinesOnlyWhenAsked() throws IOException {
    File file = write(folder.newFile(), "# comment\n\nA 1\n  \n");
    // Only "#" lines and truly empty lines drop, while the whitespace-only "  " line is kept. With
    // false, all 4 lines come back.
    assertEquals(Arrays.asList("A 1", "  "), new Config().readFile(file.getPath(), true));
    assertEquals(4, new Config().readFile(file.getPath(), false).size());
  }
}
