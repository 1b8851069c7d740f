/*
 * Loads the PCM Android test database once, then has each test build a fresh device list service
 * over the shipped device list JSON, read straight from the source tree. The tests ask the service
 * for JSON and parse it with Jackson: the current device's entry, a ranked and filtered device
 * list, and the OS versions that have scores. Device names are compared as ordered lists, so the
 * expected order is part of what is checked.
 */
package com.nornetec.sereia.service.impl;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.sereia.model.Dimension;
import com.nornetec.sereia.model.MyDeviceInfo;
import com.nornetec.sereia.service.DataProvider;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The device list the app ships (assets/devicedata/devicelist.json) through the device list service. */
public class DeviceListServiceImplTest {
  /**
   * Rebuilt in setUp, so no filter or refresh state carries over from one test to the next.
   */
  private DeviceListServiceImpl service;
  private TestAndPresetType work;

  @BeforeClass
  public static void loadTestDb() {
    TestDb.load(BenchmarkTestFamily.getByProduct(Product.PCM_ANDROID));
  }

  @Before
  public void setUp() {
    // The test whose scores the filters rank devices by, taken from the database loaded in
    // loadTestDb.
    work = TestDb.getTest(BenchmarkTestFamily.PCMA_WORK_V3, Preset.DEFAULT);
    // this device as Booga.init describes it, with the SoC name as CPUID gives it
    MyDeviceInfo me = new MyDeviceInfo("motorola", "moto g54 5G", "cancunf", "motorola", "",
        "MediaTek Dimensity 7020", new Dimension(1080, 2400), "14");
    service = new DeviceListServiceImpl(Product.PCM_ANDROID, me, new DataProvider() {
      @Override
      public byte[] getData() {
        // getData hands back the same bytes as getLocalData, so whichever of the two the service
        // reads, it gets the shipped file.
        return getLocalData();
      }

      @Override
      public String getImagePath() {
        return "";
      }

      @Override
      public byte[] getLocalData() {
        try {
          // The path is relative, so the working directory must be the module root, as Gradle's
          // test task sets it; otherwise the read fails and surfaces as a RuntimeException from
          // setUp.
          return Files.readAllBytes(Paths.get("src/main/assets/devicedata/devicelist.json"));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
    // The shipped list must make refreshDeviceList return 5; if that file's contents change, setUp
    // fails before any test body runs.
    assertEquals(5, service.refreshDeviceList());
  }

  private static List<String> names(String json) throws Exception {
    List<String> names = new ArrayList<>();
    // Reads the top-level devices array in the order the service wrote it, taking only each
    // entry's name.
    for (JsonNode device : new ObjectMapper().readTree(json).get("devices")) {
      names.add(device.get("name").asText());
    }
    return names;
  }

  @Test
  public void findsMyDevice() throws Exception {
    JsonNode me = new ObjectMapper().readTree(service.getMyDevice());
    assertEquals("Motorola Moto G54", me.get("name").asText());
    assertEquals(true, me.get("mydevice").asBoolean());
  }

  @Test
  public void bestScoresFirstUpToTheAmountThenMyDevice() throws Exception {
    // Amount 3 with no search term: the three best scorers come first, and the current device is
    // appended after them, giving four names.
    String json = service.filterDeviceList(work, 3, "", work.getJavaConstantName(), true, new String[] {"OS_ANDROID"}, "");
    assertEquals(Arrays.asList("Samsung Galaxy S23", "OnePlus 11", "Google Pixel 8", "Motorola Moto G54"), names(json));
  }

  @Test
  public void searchWithinAnOsVersionKeepsOnlyDevicesWithAScoreThere() throws Exception {
    String json = service.filterDeviceList(work, 10, "SNAPDRAGON", work.getJavaConstantName(), true, new String[] {""}, "13");
    assertEquals(Arrays.asList("OnePlus 11", "Lenovo Tab P11"), names(json));
    // The amount of 10 is larger than the two matches, so totalResultCount is the same 2 as the
    // list length.
    assertEquals(2, new ObjectMapper().readTree(json).get("deviceListMetadata").get("totalResultCount").asInt());
    // The expected list puts 14 ahead of 13.
    assertEquals(Arrays.asList("14", "13"), service.getOsVersionList(work));
  }
}
