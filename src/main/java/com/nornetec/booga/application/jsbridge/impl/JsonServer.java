/*
 * Runs a NanoHTTPD server on localhost port 8487 that dispatches each request by URI prefix to one
 * of three request handlers. The matched prefix is cut off and the rest goes to that handler's
 * handleRequest, which does its own pattern routing. Every handled response is marked
 * non-cacheable, and a URI matching no prefix gets an empty 500.
 */
package com.nornetec.booga.application.jsbridge.impl;

import com.nornetec.booga.application.activity.AbstractMainActivity;
import com.nornetec.booga.application.service.ResultService;
import com.nornetec.booga.productstate.ProductStateService;
import com.nornetec.chops.ChopsClient;
import com.nornetec.sereia.service.DeviceListService;
import com.google.common.collect.ImmutableMap;

import fi.iki.elonen.NanoHTTPD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonServer extends NanoHTTPD {

    private static final Logger logger = LoggerFactory.getLogger(JsonServer.class);
    /**
     * None of the three prefixes is a prefix of another, so at most one can match a given URI.
     */
    ImmutableMap<String, BaseRequestHandler> fandangoRequestHandlers;

    public JsonServer(ResultService resultService, DeviceListService deviceListService, ProductStateService productStateService, ChopsClient chopsClient, AbstractMainActivity mainActivity) {
        super("localhost", 8487);
        fandangoRequestHandlers = ImmutableMap.of( "/v1/result-storage", new ResultStorageHandler(resultService, mainActivity)
                , "/v1/product-state", new ProductStateHandler(productStateService, chopsClient)
                , "/v1/devices", new DevicesHandler(deviceListService, mainActivity));
    }


    @Override
    public Response serve(IHTTPSession httpSession) {
        String uri = httpSession.getUri();

        for (String url : fandangoRequestHandlers.keySet()) {
            if (uri.startsWith(url)) {
                // remove prefix from URI
                String handlerPath = uri.substring(url.length());
                logger.trace("request on path '{}' matched prefix, handlerPath '{}'", uri, handlerPath);
                Response response = fandangoRequestHandlers.get(url).handleRequest(httpSession, handlerPath);
                // Added after the handler returns, so error responses from handleRequest get these
                // headers too.
                response.addHeader("Cache-Control", "no-cache, no-store, must-revalidate");
                response.addHeader("Pragma", "no-cache");
                return response;
            }
        }

        logger.warn("service unavailable '{}'", uri);
        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "");
    }
}
