/*
 * Prepares lists of DeviceJson for display by filling empty fields with a placeholder, ordering
 * them in place and picking which devices to return. The three filter overloads all end in the
 * list-based one. It sorts by scores when sortValue names a known test and by a device attribute
 * otherwise. It then walks the sorted list, keeping up to amount devices that pass a text filter,
 * an OS filter and a score check, and may append the user's own device. filterScoreDetails sorts
 * by one test and returns either a window around the user's own device or the first amount
 * devices. Every sort reorders the caller's list itself and returns that same instance.
 */
package com.nornetec.sereia.util;

import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.testdbloaders.UnknownTestAndPresetType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.util.StringUtils;
import com.nornetec.sereia.model.DeviceJson;
import com.nornetec.sereia.model.ResultJson;
import com.google.common.collect.ImmutableList;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceUtil
{
    private static final Logger log = LoggerFactory.getLogger(DeviceUtil.class);
    /**
     * Placeholder written both into reflectively found fields and into the device data map, so
     * empty values show as dashes rather than blanks.
     */
    private static final String EMPTY_VALUE = " --- ";

    /**
     * Fills cpu, gpu, chipset and popularity with a placeholder only when they are null or empty;
     * the data map keys below are filled only when missing or empty. Any exception stops
     * the fill partway, is logged and is not rethrown.
     */
    public static void fillUndefinedFields(DeviceJson device)
    {
        try
        {
            // Each name is looked up with getDeclaredField on the device's runtime class, so only
            // fields declared directly on that class are found; a missing name is logged and
            // skipped.
            String[] fields = new String[]{"cpu", "gpu", "chipset", "popularity"};
            for (String field : fields)
            {
                Field f = null;
                try
                {
                    f = device.getClass().getDeclaredField(field);
                }
                catch (NoSuchFieldException e)
                {
                    log.warn("No suitable field found: " + field, e);
                }
                if (f != null)
                {
                    // The original access flag is saved so the finally block can restore it, which
                    // also runs when the continue below skips an already filled field.
                    final boolean accessibility = f.isAccessible();
                    if (!accessibility)
                    {
                        f.setAccessible(true);
                    }
                    try
                    {
                        Object current = f.get(device);
                        // A primitive field reads back as a boxed value that is never null or "",
                        // so it is never overwritten; only null or empty-string references are
                        // replaced.
                        if (current != null && !"".equals(current))
                        {
                            continue;
                        }
                        // A String field takes the placeholder; a field that rejects a String is
                        // tried with the Integer 0, and if that is rejected too only a warning is
                        // logged.
                        try
                        {
                            f.set(device, EMPTY_VALUE);
                        }
                        catch (IllegalArgumentException a)
                        {
                            try
                            {
                                f.set(device, 0);
                            }
                            catch (IllegalArgumentException b)
                            {
                                log.warn("No suitable empty field found with name: " + field);
                            }
                        }
                    }
                    finally
                    {
                        if (!accessibility)
                        {
                            f.setAccessible(false);
                        }
                    }
                }
            }

            // The data map returned by the device is changed in place; a key that is missing or
            // holds an empty value gets the placeholder, and non-empty values are left alone.
            Map<String, String> d = device.getData();
            String[] fields2 = new String[]{"ram", "width", "height", "thickness", "os_version",
                            "display_size",
                            "weight", "battery_capacity", "gps", "agps", "radio", "compass",
                            "nfc", "usb", "usb_type", "wlan", "bluetooth", "display_protection", "display_multitouch", "display_type",
                            "network2g",
                            "network3g", "network4g", "internal_storage", "external_storage",
                            "primary_camera", "primary_camera_resolution",
                            "secondary_camera", "secondary_camera_resolution", "os"};

            for (String field : fields2)
            {
                if (!d.containsKey(field) || StringUtils.isEmptyOrNull(d.get(field)))
                {
                    d.put(field, EMPTY_VALUE);
                }
            }
        }
        catch (Exception e)
        {
            log.error("Error filling device info", e);
        }
    }

    /**
     * Collections.sort is stable and sorts the given list in place; reversing afterwards also
     * reverses the order of equal elements, and the same list instance is returned.
     */
    public static List<DeviceJson> sort(List<DeviceJson> deviceList, Comparator<Object> comparator,
                                        boolean reverse)
    {
        Collections.sort(deviceList, comparator);
        if (reverse)
        {
            Collections.reverse(deviceList);
        }
        return deviceList;
    }

    public static List<DeviceJson> filter(final List<DeviceJson> deviceList,
                                          final int amount,
                                          final String filterValue,
                                          final String sortValue,
                                          final boolean reverse,
                                          final String[] osFilter,
                                          final String scope)
    {
        // The typed null selects the single-type overload, which turns it into a null list,
        // meaning no score check.
        return filter(deviceList, amount, filterValue, sortValue, reverse, osFilter, scope,
                        (TestAndPresetType) null);
    }

    public static List<DeviceJson> filter(final List<DeviceJson> deviceList,
                                          final int amount,
                                          final String filterValue,
                                          final String sortValue,
                                          final boolean reverse,
                                          final String[] osFilter,
                                          final String scope,
                                          final TestAndPresetType testAndPresetType)
    {
        // A single type is wrapped in a one-element list so that only the list-based overload
        // holds the logic.
        if (testAndPresetType == null)
        {
            return filter(deviceList, amount, filterValue, sortValue, reverse, osFilter, scope,
                            (ImmutableList<TestAndPresetType>) null);
        }
        else
        {
            return filter(deviceList, amount, filterValue, sortValue, reverse, osFilter, scope,
                            ImmutableList.of(testAndPresetType));
        }
    }

    public static List<DeviceJson> filter(final List<DeviceJson> deviceList,
                                          final int amount,
                                          final String filterValue,
                                          final String sortValue,
                                          final boolean reverse,
                                          final String[] osFilter,
                                          final String scope,
                                          final ImmutableList<TestAndPresetType> testAndPresetTypes)
    {
        // filterValue and osFilter are dereferenced here and below outside any try, so both must
        // be non-null.
        log.debug("filterDeviceList: amount: {}, filter: {}, sort: {}, reverse: {}, osFilter: {}, testAndPresetTypes: {}",
                        amount, filterValue, sortValue, reverse, osFilter.length, testAndPresetTypes);
        // Filter value
        String tmpFilterValue = filterValue.toLowerCase(Locale.ROOT);

        // Sort
        List<DeviceJson> deviceListTemp;
        // sortValue only chooses the branch: when it names a known test, the comparison uses the
        // requested testAndPresetTypes and scope, not the test named by sortValue.
        final TestAndPresetType unknowntype = TestDb.findTestByJavaConstantName(sortValue);
        final boolean isKnownTestType = unknowntype != UnknownTestAndPresetType.UNKNOWN;
        if (isKnownTestType)
        {
            deviceListTemp = sortDeviceListByScores(deviceList,
                                                    testAndPresetTypes,
                                                    scope,
                                                    reverse);

        }

        else
        {
            // An unrecognised sortValue leaves the list in its incoming order.
            deviceListTemp = sortDeviceList(deviceList, sortValue, reverse);

        }

        // addedDeviceCount counts only devices that pass every filter; the own device appended
        // near the end is not counted, so the result can hold amount + 1 entries.
        List<DeviceJson> newDeviceList = new ArrayList<DeviceJson>();
        int addedDeviceCount = 0;
        boolean myDeviceAdded = false;
        DeviceJson device;
        for (DeviceJson device1 : deviceListTemp)
        {
            // Each device is handled in its own try, so a device with a null name, cpu, gpu,
            // chipset or data map is logged and skipped while the loop goes on.
            try
            {
                device = device1;
                // Filter
                String name = device.getName().toLowerCase(Locale.ROOT);
                String cpu = device.getCpu().toLowerCase(Locale.ROOT);
                String gpu = device.getGpu().toLowerCase(Locale.ROOT);
                String chipset = device.getChipset().toLowerCase(Locale.ROOT);
                // A device with no os entry is treated as "android" and therefore passes an
                // OS_ANDROID filter.
                String os = device.getData().get("os");
                if (os == null)
                {
                    log.error("No os for device {} in devicelist, setting 'android'", name);
                    os = "android";
                }
                else
                {
                    os = os.toLowerCase(Locale.ROOT);
                }

                // Once amount devices have been kept, later devices skip filtering entirely but
                // still reach the own-device check below; an amount of zero or less keeps nothing
                // through this path.
                if (addedDeviceCount < amount)
                {
                    boolean nameOrCpuOrGpuOrChipsetContainsTmpFilterValue = false;
                    // An empty filter matches every device; otherwise it is a case-insensitive
                    // substring test, e.g. "snap" matches chipset "Snapdragon 888".
                    if ("".equals(tmpFilterValue))
                    {
                        nameOrCpuOrGpuOrChipsetContainsTmpFilterValue = true;
                    }
                    else
                    {
                        if (name.contains(tmpFilterValue)
                            || cpu.contains(tmpFilterValue)
                            || gpu.contains(tmpFilterValue)
                            || chipset.contains(tmpFilterValue))
                        {
                            nameOrCpuOrGpuOrChipsetContainsTmpFilterValue = true;
                        }
                    }

                    if (nameOrCpuOrGpuOrChipsetContainsTmpFilterValue)
                    {
                        boolean osPass = false;
                        // Filter tokens are compared case-sensitively against the fixed constants,
                        // while os is already lowercased; a token matching no constant admits
                        // nothing.
                        for (String osFilterValue : osFilter)
                        {
                            if (osFilterValue.equals("OS_ANDROID") && os.equals("android"))
                            {
                                osPass = true;
                            }
                            if (osFilterValue.equals("OS_IOS") && os.equals("ios"))
                            {
                                osPass = true;
                            }
                            if (osFilterValue.equals("OS_WINRT") && (os.equals("windows rt") || os
                                            .equals("winrt")))
                            {
                                osPass = true;
                            }
                            if (osFilterValue.equals("OS_WINDOWS") && os.equals("windows"))
                            {
                                osPass = true;
                            }
                        }

                        // An empty array, or "" as the first element, turns the OS filter off
                        // whatever the other entries hold, e.g. {"", "OS_IOS"} passes every OS.
                        if (osFilter.length == 0 || osFilter[0].equals(""))
                        {
                            osPass = true;
                        }
                        // Devices flagged myDeviceOnly never enter through this path.
                        if (osPass && !device.isMyDeviceOnly())
                        {

                            // The flag is set once the own device has passed the text and OS
                            // filters, and it stops the second append below.
                            if (device.isMydevice())
                            {
                                myDeviceAdded = true;
                            }
                            // Filter out devices that do not have any of the tests defined in
                            // testAndPresetType field
                            boolean allResultsAreEmptyOrZero = false;
                            // With a null list no score check is made; otherwise a device is kept
                            // if any listed type has a positive overall score in scope, e.g. A = 0
                            // and B = 1200 keeps it.
                            if (testAndPresetTypes != null)
                            {
                                allResultsAreEmptyOrZero = true;
                                for (TestAndPresetType t : testAndPresetTypes)
                                {
                                    ResultJson result = device.getResult(t, scope);
                                    if (result != null && result.getOverallScore() > 0)
                                    {
                                        allResultsAreEmptyOrZero = false;
                                    }
                                }
                            }
                            if (!allResultsAreEmptyOrZero)
                            {
                                newDeviceList.add(device);
                                addedDeviceCount++;
                            }
                        }
                    }
                }
                // When scope is null, empty or "ALL" in any case, the own device is appended at
                // its sorted position if it was not marked added above, regardless of amount, text
                // filter, OS filter or myDeviceOnly.
                if (scope == null || scope.isEmpty() || scope.equalsIgnoreCase("ALL"))
                {
                    if (device.isMydevice() && !myDeviceAdded)
                    {
                        newDeviceList.add(device);
                    }
                }
            }
            catch (Exception e)
            {
                log.error("Filtering devicelist failed", e);
            }
        }
        return newDeviceList;
    }

    /**
     * Replaces double quotes with spaces and trims before parsing, so "5.5\"" gives 5.5; null or
     * unparseable text gives 0, so such devices compare as the smallest.
     */
    private static double parseDisplaySize(String sizeString)
    {
        if (sizeString != null)
        {
            String tempSizeString = sizeString.replace('"', ' ').trim();
            try
            {
                return Double.parseDouble(tempSizeString);
            }
            catch (Exception ignored)
            {
            }
        }
        return 0;
    }

    public static List<DeviceJson> sortDeviceListByScores(List<DeviceJson> deviceList,
                                                          List<TestAndPresetType> testAndPresetTypes,
                                                          String scope,
                                                          boolean reverse)
    {
        // Orders in place using ScoreComparator with both the type list and the scope.
        return sort(deviceList, new ScoreComparator(testAndPresetTypes, scope), reverse);
    }

    public static List<DeviceJson> sortDeviceList(List<DeviceJson> deviceList,
                                                  String sortValue, boolean reverse)
    {
        // For name and chipset the reverse flag is inverted: reverse = false sorts ascending and
        // then reverses, which ends in descending (z to a) order, while the numeric keys stay
        // ascending.
        if (sortValue.equals("name"))
        {
            deviceList = DeviceUtil.sort(deviceList, new Comparator<Object>()
            {
                public int compare(Object o1, Object o2)
                {
                    DeviceJson d1 = (DeviceJson) o1;
                    DeviceJson d2 = (DeviceJson) o2;
                    return d1.getName().toLowerCase(Locale.ROOT)
                                    .compareTo(d2.getName().toLowerCase(Locale.ROOT));
                }
            }, !reverse);
        }
        else if (TestDb.findTestByJavaConstantName(sortValue) != UnknownTestAndPresetType.UNKNOWN)
        {
            // This branch uses the single-type ScoreComparator, which is given no scope.
            deviceList = DeviceUtil.sort(deviceList, new ScoreComparator(TestDb
                                                                                 .findTestByJavaConstantName(sortValue)),
                                         reverse);
        }
        else if (sortValue.equals("chipset"))
        {
            deviceList = DeviceUtil.sort(deviceList, new Comparator<Object>()
            {
                public int compare(Object o1, Object o2)
                {
                    DeviceJson d1 = (DeviceJson) o1;
                    DeviceJson d2 = (DeviceJson) o2;
                    return d1.getChipset().toLowerCase(Locale.ROOT)
                                    .compareTo(d2.getChipset().toLowerCase(Locale.ROOT));
                }
            }, !reverse);
        }
        else if (sortValue.equals("display_size"))
        {
            deviceList = DeviceUtil.sort(deviceList, new Comparator<Object>()
            {
                public int compare(Object o1, Object o2)
                {
                    DeviceJson d1 = (DeviceJson) o1;
                    DeviceJson d2 = (DeviceJson) o2;
                    // The empty maps are used only when getData throws; otherwise its result
                    // replaces them.
                    Map<String, String> datad1 = new HashMap<String, String>();
                    Map<String, String> datad2 = new HashMap<String, String>();
                    try
                    {
                        datad1 = d1.getData();
                        datad2 = d2.getData();
                    }
                    catch (Exception e)
                    {
                        log.error("Filtering devicelist failed", e);
                    }
                    String sizeString1 = datad1.get("display_size");
                    String sizeString2 = datad2.get("display_size");
                    double size1 = parseDisplaySize(sizeString1);
                    double size2 = parseDisplaySize(sizeString2);
                    // Explicit comparisons return -1, 0 or 1; equal sizes, including two
                    // unparseable ones at 0, return 0 and keep their stable order.
                    if (size1 > size2)
                    {
                        return 1;
                    }
                    if (size1 < size2)
                    {
                        return -1;
                    }
                    return 0;
                }
            }, reverse);
        }
        else if (sortValue.equals("popularity"))
        {
            deviceList = DeviceUtil.sort(deviceList, new Comparator<Object>()
            {
                public int compare(Object o1, Object o2)
                {
                    DeviceJson d1 = (DeviceJson) o1;
                    DeviceJson d2 = (DeviceJson) o2;
                    // Popularity is compared numerically, so with reverse = false the least
                    // popular device comes first.
                    if (d1.getPopularity() > d2.getPopularity())
                    {
                        return 1;
                    }
                    if (d1.getPopularity() < d2.getPopularity())
                    {
                        return -1;
                    }
                    return 0;
                }
            }, reverse);
        }

        return deviceList;
    }

    public static List<DeviceJson> filterScoreDetails(List<DeviceJson> deviceList, int amount, String filterValue, String sortValue)
    {
        // The list is sorted by this test with reverse = true and reordered in place;
        // sortDeviceList returns the same instance, so deviceList and deviceListTemp refer to one
        // list.
        TestAndPresetType testName = TestDb.findTestByJavaConstantName(sortValue);
        List<DeviceJson> deviceListTemp = sortDeviceList(deviceList, testName.getJavaConstantName(), true);
        List<DeviceJson> newDeviceList = new ArrayList<DeviceJson>();
        boolean gotMine = false;
        try
        {
            for (int i = 0; i < deviceListTemp.size(); i++)
            {
                DeviceJson device = deviceListTemp.get(i);
                double score = 0;
                // The score is taken from the first result whose type is the same instance as
                // testName, with no scope check, and stays 0 if there is none.
                for (ResultJson result : device.getResults())
                {
                    if (result.getTestAndPresetType() == testName)
                    {
                        score = result.getOverallScore();
                        break;
                    }
                }
                // Own device with a score: include up to two neighbours on each side
                if (device.isMydevice() && score > 0)
                {
                    if (i > 1)
                    {
                        if (!deviceListTemp.get(i - 2).isMyDeviceOnly())
                        {
                            newDeviceList.add(deviceListTemp.get(i - 2));
                        }
                    }
                    if (i > 0)
                    {
                        if (!deviceListTemp.get(i - 1).isMyDeviceOnly())
                        {
                            newDeviceList.add(deviceListTemp.get(i - 1));
                        }
                    }

                    newDeviceList.add(device);

                    if (deviceList.size() > i + 1)
                    {
                        if (!deviceListTemp.get(i + 1).isMyDeviceOnly())
                        {
                            newDeviceList.add(deviceListTemp.get(i + 1));
                        }
                    }
                    if (deviceList.size() > i + 2)
                    {
                        if (!deviceListTemp.get(i + 2).isMyDeviceOnly())
                        {
                            newDeviceList.add(deviceListTemp.get(i + 2));
                        }
                    }
                    gotMine = true;
                }
            }
            // When no own device has a positive score, the first amount devices of the sorted list
            // are returned instead.
            if (!gotMine)
            {
                for (int l = 0; l < amount && l < deviceListTemp.size(); l++)
                {
                    newDeviceList.add(deviceListTemp.get(l));
                }

            }
        }
        catch (Exception e)
        {
            // Any failure, such as a device with a null results list, ends the pass early, and the
            // list built so far is returned.
            log.error("Filtering devicelist failed.", e);

        }

        return newDeviceList;
    }

}
