/*
 * Loads a JSON device list from a DataProvider, picks out the entry that matches the running
 * device, and serves single devices and filtered or sorted lists back as JSON strings.
 * refreshDeviceList reads the provider's data, falling back to its local data on an IOException.
 * It then prefixes image URLs, identifies my device and swaps both into the shared fields under a
 * lock on the class object, unless the new list's timestamp is older. Reads of the list go through
 * getDeviceList. Until a refresh succeeds, lookups return an Empty device, a default my-device
 * built from MyDeviceInfo, or "{}". Single-device JSON has its storage score names rewritten, and
 * the filter methods build a new DeviceListJson whose metadata counts describe the filtered
 * result.
 */
package com.nornetec.sereia.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.sereia.model.DeviceJson;
import com.nornetec.sereia.model.DeviceListJson;
import com.nornetec.sereia.model.DeviceListMetadata;
import com.nornetec.sereia.model.MaxAndAvgReferenceScoreJson;
import com.nornetec.sereia.model.MyDeviceInfo;
import com.nornetec.sereia.model.ResultJson;
import com.nornetec.sereia.service.DataProvider;
import com.nornetec.sereia.service.DeviceListService;
import com.nornetec.sereia.util.DeviceUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceListServiceImpl implements DeviceListService {
    /**
     * Base prepended to every device's image location in prepareDeviceList.
     */
    private static final String S3_DEVICE_URL = "https://s3.amazonaws.com/android-devices/";
    private static final Logger log = LoggerFactory.getLogger(DeviceListServiceImpl.class);
    /**
     * Maps serialized score names ending in _SCORE to the same name without that suffix, e.g.
     * PCMA_STORAGE_SQLITE_READ_SCORE becomes PCMA_STORAGE_SQLITE_READ. getMyDevice and
     * getDeviceById apply it as plain text replacement over the whole JSON string, so a match
     * anywhere, whether key or value, is rewritten.
     */
    private static ImmutableMap<String, String> SCORE_NAMES_TO_REPLACE = null;
    static {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put("PCMA_STORAGE_SEQUENTIAL_READ_INTERNAL_SCORE", "PCMA_STORAGE_SEQUENTIAL_READ_INTERNAL");
        builder.put("PCMA_STORAGE_SEQUENTIAL_READ_EXTERNAL_SCORE", "PCMA_STORAGE_SEQUENTIAL_READ_EXTERNAL");
        builder.put("PCMA_STORAGE_RANDOM_READ_INTERNAL_SCORE", "PCMA_STORAGE_RANDOM_READ_INTERNAL");
        builder.put("PCMA_STORAGE_RANDOM_READ_EXTERNAL_SCORE", "PCMA_STORAGE_RANDOM_READ_EXTERNAL");
        builder.put("PCMA_STORAGE_SEQUENTIAL_WRITE_INTERNAL_SCORE", "PCMA_STORAGE_SEQUENTIAL_WRITE_INTERNAL");
        builder.put("PCMA_STORAGE_SEQUENTIAL_WRITE_EXTERNAL_SCORE", "PCMA_STORAGE_SEQUENTIAL_WRITE_EXTERNAL");
        builder.put("PCMA_STORAGE_RANDOM_WRITE_INTERNAL_SCORE", "PCMA_STORAGE_RANDOM_WRITE_INTERNAL");
        builder.put("PCMA_STORAGE_RANDOM_WRITE_EXTERNAL_SCORE", "PCMA_STORAGE_RANDOM_WRITE_EXTERNAL");
        builder.put("PCMA_STORAGE_SQLITE_INSERT_SCORE", "PCMA_STORAGE_SQLITE_INSERT");
        builder.put("PCMA_STORAGE_SQLITE_UPDATE_SCORE", "PCMA_STORAGE_SQLITE_UPDATE");
        builder.put("PCMA_STORAGE_SQLITE_DELETE_SCORE", "PCMA_STORAGE_SQLITE_DELETE");
        builder.put("PCMA_STORAGE_SQLITE_READ_SCORE", "PCMA_STORAGE_SQLITE_READ");

        builder.put("PCMA_STORAGE_V2_SEQUENTIAL_READ_INTERNAL_SCORE", "PCMA_STORAGE_V2_SEQUENTIAL_READ_INTERNAL");
        builder.put("PCMA_STORAGE_V2_SEQUENTIAL_READ_EXTERNAL_SCORE", "PCMA_STORAGE_V2_SEQUENTIAL_READ_EXTERNAL");
        builder.put("PCMA_STORAGE_V2_RANDOM_READ_INTERNAL_SCORE", "PCMA_STORAGE_V2_RANDOM_READ_INTERNAL");
        builder.put("PCMA_STORAGE_V2_RANDOM_READ_EXTERNAL_SCORE", "PCMA_STORAGE_V2_RANDOM_READ_EXTERNAL");
        builder.put("PCMA_STORAGE_V2_SEQUENTIAL_WRITE_INTERNAL_SCORE", "PCMA_STORAGE_V2_SEQUENTIAL_WRITE_INTERNAL");
        builder.put("PCMA_STORAGE_V2_SEQUENTIAL_WRITE_EXTERNAL_SCORE", "PCMA_STORAGE_V2_SEQUENTIAL_WRITE_EXTERNAL");
        builder.put("PCMA_STORAGE_V2_RANDOM_WRITE_INTERNAL_SCORE", "PCMA_STORAGE_V2_RANDOM_WRITE_INTERNAL");
        builder.put("PCMA_STORAGE_V2_RANDOM_WRITE_EXTERNAL_SCORE", "PCMA_STORAGE_V2_RANDOM_WRITE_EXTERNAL");
        builder.put("PCMA_STORAGE_V2_SQLITE_INSERT_SCORE", "PCMA_STORAGE_V2_SQLITE_INSERT");
        builder.put("PCMA_STORAGE_V2_SQLITE_UPDATE_SCORE", "PCMA_STORAGE_V2_SQLITE_UPDATE");
        builder.put("PCMA_STORAGE_V2_SQLITE_DELETE_SCORE", "PCMA_STORAGE_V2_SQLITE_DELETE");
        builder.put("PCMA_STORAGE_V2_SQLITE_READ_SCORE", "PCMA_STORAGE_V2_SQLITE_READ");
        SCORE_NAMES_TO_REPLACE = builder.build();
    }


    private final ObjectMapper mapper = JsonUtil.getCommonIgnoreErrorsMapper();
    private final DataProvider deviceListProvider;

    /**
     * The current list and the device identified in it are replaced together in refreshDeviceList,
     * inside a block synchronized on DeviceListServiceImpl.class.
     */
    private DeviceListJson deviceList;
    private DeviceJson myDevice;
    private final MyDeviceInfo myDeviceInfo;
    private boolean deserializeLite = true;
    /**
     * Not null-checked. A null product takes the same branches as any product other than
     * PCM_ANDROID.
     */
    private Product product;

    public DeviceListServiceImpl(Product product, MyDeviceInfo myDeviceInfo, DataProvider dataProvider) {
        // Guava's checkNotNull throws NullPointerException here, so construction fails early
        // rather than on the first refresh.
        Preconditions.checkNotNull(myDeviceInfo);
        Preconditions.checkNotNull(dataProvider);

        this.product = product;
        // The module and the relaxed unknown-property setting are applied before any read, so
        // device-list JSON may carry fields the model classes lack without failing the parse.
        mapper.registerModule(new SereiaJsonDeserializeModule());
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        this.myDeviceInfo = myDeviceInfo;
        deviceListProvider = dataProvider;
    }

    @Override
    public boolean isResultCapped(ResultJson rs) {
        long cap = 0; // 0 => no ceiling
        if (deviceList == null || deviceList.getDeviceListMetadata() == null) {
            log.error("no devicelist metadata available, cannot deduct if result is capped or not");
        } else {
            // Every reference score is scanned, so when several entries share the result's test
            // type, the last one's cap is used.
            for (MaxAndAvgReferenceScoreJson ams : deviceList.getDeviceListMetadata().getReferenceScores()) {
                if (ams.getTestAndPresetType() == rs.getTestAndPresetType()) {
                    cap = ams.getScoreCap();
                }
            }
            // Capped means a positive cap that the score reaches or passes: cap 5000 with score
            // 5000 gives true, and score 4999 gives false. A cap of 0, from no matching entry, is
            // never capped.
            if(cap > 0 && rs.getOverallScore() >= cap) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns my device as json string
     *
     * @return
     */
    public String getMyDevice() {
        try {
            // Serializes the cached or default device, then applies the name rewriting in the
            // map's insertion order.
            String json = mapper.writeValueAsString(getMyDeviceObject());
            Iterator<Map.Entry<String, String>> it = SCORE_NAMES_TO_REPLACE.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<String, String> pair = it.next();
                json = json.replace(pair.getKey(), pair.getValue());
            }
            return json; 
        }
        catch (JsonProcessingException e) {
            // Serialization failures surface as an unchecked exception, so callers never receive
            // null.
            throw new RuntimeException("Could not process myDevice JSON.", e);
        }
    }
    
    /**
     * With no refresh done yet, a default device is built from myDeviceInfo and cached. It stays
     * in place until refreshDeviceList replaces it.
     */
    public DeviceJson getMyDeviceObject() {
        if(myDevice == null) {
            myDevice = createDefaultMyDevice();
        }
        return myDevice;
    }

    @Override
    public String getDeviceById(int deviceId) {
        try {
            // Same rewriting as getMyDevice. An unknown id yields the Empty placeholder's JSON,
            // not an error.
            String json = mapper.writeValueAsString(getDeviceObjectById(deviceId));
            Iterator<Map.Entry<String, String>> it = SCORE_NAMES_TO_REPLACE.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<String, String> pair = it.next();
                json = json.replace(pair.getKey(), pair.getValue());
            }
            return json; 
        }
        catch (JsonProcessingException e) {
            throw new RuntimeException("Could not process device JSON.", e);
        }
    }
    
    @Override
    public DeviceJson getDeviceObjectById(int deviceId) {
        DeviceJson device = null;
        DeviceListJson list = getDeviceList();
        // The lookup runs on the snapshot fetched above while holding the same class lock that
        // refreshDeviceList uses for its swap.
        synchronized (DeviceListServiceImpl.class) {
            if (list != null) {
                device = list.getDevice(deviceId);
            }
        }

        // Return an 'Empty' device instead of null so the API won't complain
        if (device == null) {
            device = new DeviceJson("Empty", "Empty", ImmutableMap.of("", ""));
        }

        return device;
    }
    
    @Override
    public boolean isDeviceListLoaded() {
        // True once any refresh has stored a list, even one with zero devices.
        DeviceListJson target = getDeviceList();
        if(target == null) {
            return false;
        }
        return true;
    }
    
    /**
     * Refuses the replacement only when both lists have metadata and both timestamps parse, with
     * the new one strictly earlier. A missing list or metadata, a parse failure or an equal
     * timestamp all allow the update.
     */
    private boolean isNewList(DeviceListJson oldList, DeviceListJson newList) {
        boolean allowUpdate = true;
        if(oldList != null && oldList.getDeviceListMetadata() != null) {
            log.info("old devicelist timestamp {}", oldList.getDeviceListMetadata().getTimestamp());
        }
        
        if(newList != null && newList.getDeviceListMetadata() != null) {
            log.info("new devicelist timestamp {}", newList.getDeviceListMetadata().getTimestamp());       
        }
        
        if(oldList != null && oldList.getDeviceListMetadata() != null && newList != null && newList.getDeviceListMetadata() != null) {
            try {
                // The pattern parses in the default time zone and reads only the leading
                // minute-precision text. Two lists stamped within the same minute therefore
                // compare equal, and the new one is accepted.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                Date oldDate = formatter.parse(oldList.getDeviceListMetadata().getTimestamp());
                Date newDate = formatter.parse(newList.getDeviceListMetadata().getTimestamp());
                if(newDate.before(oldDate)) {
                    log.info("not updating the list");
                    allowUpdate = false;
                }
            }  catch (Exception e) {
                log.error("cannot parse devicelist timestamp", e);
            }
        }
        return allowUpdate;
    }
    @Override
    public int refreshDeviceList() {
        DeviceListJson target;
        int deviceCount = 0;
        try {
            try {
                // The local copy is tried only after an IOException from the primary data. If the
                // local copy also fails, the outer catch turns that into a RuntimeException.
                target = mapper.readValue(deviceListProvider.getData(), DeviceListJson.class);
            } catch (IOException e) {
                log.error("Error reading devicelist, loading default", e);
                target = mapper.readValue(deviceListProvider.getLocalData(), DeviceListJson.class);
            }
            
            // Image URLs are prefixed before the list can become visible to readers.
            // totalResultCount then starts as the full device count, e.g. 250 devices gives 250.
            prepareDeviceList(target);
            target.getDeviceListMetadata().setTotalResultCount(target.getDevices().size());
            // My device is identified against the new list before the swap, so the published list
            // and device always belong together.
            DeviceJson myDevice = identifyMyDevice(target);
            deviceCount = target.getDevices().size();
            log.debug("parsed {} devices from devicelist json " + myDevice.getChipset(), deviceCount);

            // Both fields change in one locked block, so no reader sees a new list paired with the
            // old device. When isNewList refuses, the parsed list is dropped, yet its device count
            // is still returned.
            synchronized (DeviceListServiceImpl.class) {
                if( isNewList(deviceList, target)) {
                    deviceList = target;
                    this.myDevice = myDevice;
                }
            }
            return deviceCount;
        }
        catch (IOException e) {
            throw new RuntimeException("Could not process device list JSON.", e);
        }
    }

    private DeviceJson identifyMyDevice() {
        return identifyMyDevice(getDeviceList());
    }
    
    /**
     * Builds lower-cased, pipe-joined keys from myDeviceInfo and ranks the candidates. First comes
     * an exact brand|model|manufacturer|device|cpu in BrandModelPairs3, then an exact
     * brand|model|manufacturer|device in BrandModelPairs2. After those come prefix matches:
     * brand|model|manufacturer|device in pairs3, then brand|model||device in pairs2, and last
     * brand|model in pairs2.
     */
    private DeviceJson identifyMyDevice(DeviceListJson list) {
        DeviceJson myDevice = null;

        // Example: brand Foo, model X1, manufacturer Bar and device x1d give foo|x1, foo|x1||x1d
        // and foo|x1|bar|x1d.
        final String brand_model = (myDeviceInfo.getBrand() + "|" + myDeviceInfo.getModel()).toLowerCase(Locale.ROOT);
        final String brand_model_device = (myDeviceInfo.getBrand() + "|" + myDeviceInfo.getModel() + "||" + myDeviceInfo.getDevice())
                .toLowerCase(Locale.ROOT);
        final String brand_model_manufacturer_device = (myDeviceInfo.getBrand() + "|" + myDeviceInfo.getModel() + "|"
                + myDeviceInfo.getManufacturer() + "|" + myDeviceInfo.getDevice()).toLowerCase(Locale.ROOT);
        final String brand_model_manufacturer_device_cpu;
        // A non-empty CpuModel2 takes precedence over CpuModel in the most specific key.
        // getCpuModel2 is called with no null check.
        if (!myDeviceInfo.getCpuModel2().isEmpty()) {
            brand_model_manufacturer_device_cpu = (myDeviceInfo.getBrand() + "|" + myDeviceInfo.getModel() + "|" + myDeviceInfo.getManufacturer()
                    + "|" + myDeviceInfo.getDevice() + "|" + myDeviceInfo.getCpuModel2()).toLowerCase(Locale.ROOT);
        } else {
            brand_model_manufacturer_device_cpu = (myDeviceInfo.getBrand() + "|" + myDeviceInfo.getModel() + "|" + myDeviceInfo.getManufacturer()
                    + "|" + myDeviceInfo.getDevice() + "|" + myDeviceInfo.getCpuModel()).toLowerCase(Locale.ROOT);
        }

        DeviceJson deviceFullMatch = null;
        DeviceJson deviceJSONmatchCPU = null;
        DeviceJson deviceJSONmatch = null;
        DeviceJson deviceRoughMatch = null;
        DeviceJson deviceWithMatchingBrandAndModelFound = null;
        DeviceJson listDeviceJSON;

        if (list != null) {
            boolean fullMatchFound = false;
            String brandModelKey;
            Iterator<DeviceJson> iterator = list.getDevices().iterator();

            while (iterator.hasNext()) {
                listDeviceJSON = iterator.next();

                // First pass uses exact membership. A pairs2 hit is kept, with later devices
                // overwriting earlier ones, but only a CPU-level pairs3 hit ends the scan.
                if (listDeviceJSON.getBrandModelPairs2().contains(brand_model_manufacturer_device)) {
                    deviceFullMatch = listDeviceJSON;
                }
                if (listDeviceJSON.getBrandModelPairs3().contains(brand_model_manufacturer_device_cpu)) {
                    fullMatchFound = true;
                    deviceJSONmatchCPU = listDeviceJSON;
                }

                if (fullMatchFound) {
                    break;
                }
            }

            // The prefix pass runs only when neither exact match exists. It stops at the first
            // device with a pairs3 prefix hit, and the two rougher matches hold the last device
            // seen up to that point.
            if (deviceJSONmatchCPU == null && deviceFullMatch == null) {
                iterator = list.getDevices().iterator();

                while (iterator.hasNext()) {
                    listDeviceJSON = iterator.next();

                    for (Iterator<String> iterator2 = listDeviceJSON.getBrandModelPairs3().iterator(); iterator2.hasNext();) {
                        brandModelKey = iterator2.next();
                        if (brandModelKey.startsWith(brand_model_manufacturer_device)) {
                            fullMatchFound = true;
                            deviceJSONmatch = listDeviceJSON;
                        }
                    }
                    for (Iterator<String> iterator2 = listDeviceJSON.getBrandModelPairs2().iterator(); iterator2.hasNext();) {
                        brandModelKey = iterator2.next();
                        if (brandModelKey.startsWith(brand_model_device)) {
                            deviceRoughMatch = listDeviceJSON;
                        }

                        if (brandModelKey.startsWith(brand_model)) {
                            deviceWithMatchingBrandAndModelFound = listDeviceJSON;
                        }
                    }
                    if (fullMatchFound) {
                        break;
                    }
                }
            }

            myDevice = deviceJSONmatchCPU;
        }

        // Falls back through the weaker matches in the ranking described above. With none found,
        // myDevice stays null and the dummy is used below.
        if (myDevice == null) {
            if (deviceFullMatch != null) {
                myDevice = deviceFullMatch;
            } else if (deviceJSONmatch != null) {
                myDevice = deviceJSONmatch;
            } else if (deviceRoughMatch != null) {
                myDevice = deviceRoughMatch;
            } else {
                myDevice = deviceWithMatchingBrandAndModelFound;
            }
        }

        if (myDevice != null) {
            log.debug("Mydevice identified: {}", myDeviceInfo.getModel());
        } else {
            // Use a dummy record if we cannot find our real device
            myDevice = createDefaultMyDevice();
        }
        // The chosen object can be the list's own entry, so that entry inside the list itself is
        // flagged as my device and given myDeviceInfo.
        myDevice.setMydevice(true);
        myDevice.setMyDeviceInfo(myDeviceInfo);
        return myDevice;
    }

    /**
     * The only read path for the list field. Locking on the class object pairs with the write in
     * refreshDeviceList, so readers see the latest published list.
     */
    private DeviceListJson getDeviceList() {
        synchronized (DeviceListServiceImpl.class) {
            return deviceList;
        }
    }

    /**
     * Builds a placeholder named manufacturer plus model, e.g. Bar X1. Display width and height
     * are stored as strings, and DeviceUtil then fills the remaining undefined fields.
     */
    private DeviceJson createDefaultMyDevice() {
        // Use a dummy record if we cannot find our real device
        log.warn("Using dummy myDevice");
        Map<String, String> displayinfo = new HashMap<String, String>();
        displayinfo.put("display_width", String.valueOf(myDeviceInfo.getDimension().getWidth()));
        displayinfo.put("display_height", String.valueOf(myDeviceInfo.getDimension().getHeight()));

        DeviceJson myDevice = new DeviceJson(myDeviceInfo.getManufacturer() + " " + myDeviceInfo.getModel(), "", displayinfo);

        myDevice.setMydevice(true);
        myDevice.setMyDeviceInfo(myDeviceInfo);

        DeviceUtil.fillUndefinedFields(myDevice);
        return myDevice;
    }

    /**
     * Only PCM_ANDROID gets a preset, the default PCMA_WORK test. Other products pass null to
     * DeviceUtil.filter.
     */
    private TestAndPresetType getTestAndPresetTypeForFiltering() {
        TestAndPresetType presetTypeToUse = null;
        if (product == Product.PCM_ANDROID) {
            presetTypeToUse = TestDb.getTest(BenchmarkTestFamily.PCMA_WORK, Preset.DEFAULT);
        }
        return presetTypeToUse;
    }

    @Override
    public String filterDeviceList(int sortType) {
        DeviceListJson list;
        DeviceListJson filteredList;
        String resultString = "";
        try {
            list = getDeviceList();
            if (list == null) {
                // With no list loaded, the caller gets the literal empty object rather than an
                // exception.
                return "{}";
            }
            // The sorted devices are placed on a new DeviceListJson built from the current list,
            // not on the stored one.
            filteredList = new DeviceListJson(list);
            // only for sorting so empty params
            List<DeviceJson> filtered = DeviceUtil.filter(filteredList.getDevices(), sortType, "", "", false, new String[] {}, "",
                    getTestAndPresetTypeForFiltering());

            filteredList.setDevices(filtered);
            // resultCount reflects the devices left after DeviceUtil.filter. totalResultCount
            // keeps whatever the source metadata carried.
            filteredList.getDeviceListMetadata().setResultCount(filtered.size());

            resultString = mapper.writeValueAsString(filteredList);
        }
        catch (JsonProcessingException e) {
            throw new RuntimeException("Could not process device list JSON.", e);
        }
        return resultString;
    }

    @Override
    public String filterDeviceList(TestAndPresetType presetType, int sortType, String maker, String model, Boolean includeEmpty, String[] osList,
            String deviceIdStr) {
        DeviceListJson list;
        DeviceListJson filteredList;
        String resultString = "";
        try {
            list = getDeviceList();
            if (list == null) {
                return "{}";
            }
            // The maker, model, OS, device-id and includeEmpty criteria all go to
            // DeviceUtil.filter along with the chosen preset and sort order.
            filteredList = new DeviceListJson(list);

            List<DeviceJson> filtered = DeviceUtil.filter(filteredList.getDevices(), sortType, maker, model, includeEmpty, osList, deviceIdStr,
                    presetType);
            final List<TestAndPresetType> testsToHandleEmptySetting = ImmutableList.of(presetType);

            // Counted before setDevices below, while filteredList still holds every device. The
            // total therefore ignores the maker, model and OS filters. Example: 300 devices, 200
            // with a positive score for the preset and 12 left after filtering give resultCount 12
            // and totalResultCount 200.
            int totalResultCount = 0;
            for (final TestAndPresetType typeToHandle : testsToHandleEmptySetting) {
                totalResultCount += getDeviceCount(filteredList, typeToHandle, deviceIdStr);
            }

            filteredList.setDevices(filtered);
            DeviceListMetadata metadata = filteredList.getDeviceListMetadata();
            metadata.setResultCount(filtered.size());
            metadata.setTotalResultCount(totalResultCount);

            resultString = mapper.writeValueAsString(filteredList);
        }
        catch (JsonProcessingException e) {
            throw new RuntimeException("Could not process device list JSON.", e);
        }
        return resultString;
    }

    @Override
    public List<String> getOsVersionList(TestAndPresetType presetType) {
        final ArrayList<String> result = new ArrayList<String>();
        final ArrayList<String> osNumberList = new ArrayList<String>();
        final ArrayList<String> osOtherList = new ArrayList<String>();

        final DeviceListJson deviceList = getDeviceList();
        if (presetType == null || deviceList == null) {
            return result;
        }
        DeviceListMetadata metaData = deviceList.getDeviceListMetadata();
        if (metaData == null) {
            return result;
        }
        List<MaxAndAvgReferenceScoreJson> scores = metaData.getReferenceScores();
        if (scores == null) {
            return result;
        }

        for (MaxAndAvgReferenceScoreJson score : scores) {
            if (presetType.equals(score.getTestAndPresetType())) {
                String version = score.getOsVersion();
                if (version != null && !version.isEmpty()) {
                    // Whole-number versions go to one group and anything else, such as a dotted
                    // version, to the other.
                    boolean number = false;
                    try {
                        // do not check for specific values, such as 4.1.2.
                        // only check if numeric.
                        Integer.parseInt(version);
                        number = true;
                    }
                    catch (NumberFormatException nfe) {
                        number = false;
                    }
                    if (number) {
                        osNumberList.add(version);
                    }
                    else {
                        osOtherList.add(version);
                    }
                }
            }
        }

        // reverse order by string
        Collections.sort(osNumberList, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return -lhs.compareTo(rhs);
            }
        });
        // Non-numeric versions follow the numeric ones in ascending string order.
        Collections.sort(osOtherList);

        result.addAll(osNumberList);
        result.addAll(osOtherList);
        return result;
    }

    /**
     * Counts the devices whose result for the given test and device id has an overall score above
     * zero. A missing result or a zero score is not counted.
     */
    private int getDeviceCount(final DeviceListJson deviceListJson, final TestAndPresetType testAndPresetType, final String deviceId) {
        int deviceCount = 0;
        for (final DeviceJson deviceJson : deviceListJson.getDevices()) {
            final ResultJson resultJson = deviceJson.getResult(testAndPresetType, deviceId);
            if (resultJson != null && resultJson.getOverallScore() > 0) {
                ++deviceCount;
            }
        }
        return deviceCount;
    }

    @Override
    public String filterDeviceListScoreDetails(int sortType, String maker, String model) {
        DeviceListJson list;
        DeviceListJson filteredList;
        String resultString = "";
        try {
            list = getDeviceList();
            if (list == null) {
                return "{}";
            }
            filteredList = new DeviceListJson(list);
            List<DeviceJson> filtered = DeviceUtil.filterScoreDetails(filteredList.getDevices(), sortType, maker, model);

            filteredList.setDevices(filtered);
            filteredList.getDeviceListMetadata().setResultCount(filtered.size());

            resultString = mapper.writeValueAsString(filteredList);
        }
        catch (JsonProcessingException e) {
            throw new RuntimeException("Could not process device list JSON.", e);
        }
        return resultString;
    }

    /**
     * Prefixes each device image location with the device image URL and counts
     * the devices that have results.
     * 
     */
    private int prepareDeviceList(DeviceListJson data) {
        int deviceCount = 0;
        List<DeviceJson> list = null;
        // A null list yields 0 and leaves everything untouched.
        if (data == null) {
            return deviceCount;
        }
        else {
            deviceListProvider.getImagePath();
            list = data.getDevices();

            for (Iterator<DeviceJson> iterator = list.iterator(); iterator.hasNext();) {
                DeviceJson entry = iterator.next();
                // Counting applies only to PCM_ANDROID. A device counts once if any of the six
                // work tests, v1 to v3 with or without battery, has a positive score, e.g. a
                // device with only workV3Battery at 1200 still adds one.
                if (product == Product.PCM_ANDROID) {
                    // calculate device count using pcma
                     ResultJson work = entry.getResult(TestDb.getTest(BenchmarkTestFamily.PCMA_WORK, Preset.DEFAULT),
                             null);
                     ResultJson workBattery = entry.getResult(TestDb.getTest(BenchmarkTestFamily.PCMA_WORK_BATTERY, Preset.DEFAULT),
                             null);
                     ResultJson workV2 = entry.getResult(TestDb.getTest(BenchmarkTestFamily.PCMA_WORK_V2, Preset.DEFAULT),
                             null);
                     ResultJson workV2Battery = entry.getResult(TestDb.getTest(BenchmarkTestFamily.PCMA_WORK_V2_BATTERY, Preset.DEFAULT),
                             null);
                     ResultJson workV3 = entry.getResult(TestDb.getTest(BenchmarkTestFamily.PCMA_WORK_V3, Preset.DEFAULT),
                             null);
                     ResultJson workV3Battery = entry.getResult(TestDb.getTest(BenchmarkTestFamily.PCMA_WORK_V3_BATTERY, Preset.DEFAULT),
                             null);

                     if ((work != null && work.getOverallScore() > 0)
                             || (workBattery != null && workBattery.getOverallScore() > 0)
                             || (workV2 != null && workV2.getOverallScore() > 0)
                             || (workV2Battery != null && workV2Battery.getOverallScore() > 0)
                             || (workV3 != null && workV3.getOverallScore() > 0)
                             || (workV3Battery != null && workV3Battery.getOverallScore() > 0)) {
                         ++deviceCount;
                     }
                }
                // Runs for every product and modifies each entry in place. Each freshly parsed
                // list must therefore pass through here exactly once, or its URLs would be
                // prefixed twice.
                entry.setImageUrl(S3_DEVICE_URL + entry.getImageUrl());
            }
        }
        return deviceCount;
    }
}
