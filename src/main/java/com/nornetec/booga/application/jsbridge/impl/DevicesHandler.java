/*
 * Serves device data: the root path and /search return a filtered device list, and /mydevice
 * returns deviceListService.getMyDevice(). /comparison-device/<digits> records the id and opens
 * its details, while /comparison-device returns the device for the last recorded id. That id lives
 * in a field shared by all requests on this instance, so /comparison-device answers badRequest
 * until an id has been recorded once.
 */
package com.nornetec.booga.application.jsbridge.impl;

import com.nornetec.arielle.model.testdbloaders.UnknownTestAndPresetType;
import com.nornetec.booga.application.activity.AbstractMainActivity;
import com.nornetec.sereia.service.DeviceListService;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;
import java.util.Map;

public class DevicesHandler extends BaseRequestHandler {

    private final DeviceListService deviceListService;

    private final AbstractMainActivity mainActivity;

    /**
     * Null until a /comparison-device/<digits> request arrives, then holds the most recent id.
     */
    private Integer comparisonDeviceId;

    public DevicesHandler(DeviceListService deviceListService, AbstractMainActivity mainActivity) {
        this.deviceListService = deviceListService;
        this.mainActivity = mainActivity;

        // The optional trailing "?..." lets each pattern also match a path that still carries a
        // non-empty query string.
        addMatcher("^(?:\\/)(?:\\?.+)?$", "deviceList");
        addMatcher("^(?:\\/search)(?:\\?.+)?$", "deviceList");
        addMatcher("^(?:\\/mydevice)(?:\\?.+)?$", "myDevice");
        addMatcher("^(?:\\/comparison-device)(?:\\?.+)?$", "comparisonDevice");
        // The only pattern with a capture group, so only this route hands comparisonDevice a
        // non-empty parameter list.
        addMatcher("^(?:\\/comparison-device\\/)(\\d+)(?:\\?.+)?$", "comparisonDevice");
    }

    public NanoHTTPD.Response deviceList(List<String> parameters, Map<String, String> query) {
        logger.trace("parameters: {}", query);
        // Defaults to 50 when absent; a non-numeric value throws and becomes a 500 through
        // handleRequest.
        int amount = integer(query.get("amount"), 50);
        String filter = string(query.get("filter"), "").trim();
        String sort = string(query.get("sort"), "").trim();
        String sortReverse = string(query.get("sortReverse"), "").trim();
        // Pipe-separated, e.g. "a|b" becomes ["a","b"]; an absent value yields one empty element,
        // not an empty array.
        String[] osFilter = string(query.get("osFilter"), "").trim().split("\\|");
        String osVersionFilter = string(query.get("osVersionFilter"), "").trim();
        // Only the exact value "1" turns on reverse sorting.
        return jsonResult(deviceListService.filterDeviceList(UnknownTestAndPresetType.UNKNOWN, amount, filter, sort, sortReverse.equals("1"), osFilter, osVersionFilter));
    }

    public NanoHTTPD.Response myDevice(List<String> parameters, Map<String, String> query) {
        return jsonResult(deviceListService.getMyDevice());
    }

    public NanoHTTPD.Response comparisonDevice(List<String> parameters, Map<String, String> query) {
        if (parameters.size() > 0) {
            // Digits beyond the int range make valueOf throw, and the request ends as a 500.
            comparisonDeviceId = Integer.valueOf(parameters.get(0));
            mainActivity.gotoDeviceDetails(comparisonDeviceId);
            return okResponse();
        } else if (comparisonDeviceId != null) {
            return jsonResult(deviceListService.getDeviceById(comparisonDeviceId));
        }
        return badRequest();
    }
}
