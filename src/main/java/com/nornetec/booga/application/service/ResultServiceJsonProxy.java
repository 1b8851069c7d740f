package com.nornetec.booga.application.service;

import android.webkit.JavascriptInterface;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.booga.application.model.BenchmarkResultDbEntry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for web view JavaScript integration. Protect against NPE:s and json library
 * issues. All these are unexpected and we don't want to kill the app because of
 * such issue.
 */
public class ResultServiceJsonProxy {

    /**
     * One shared mapper serves every call from the web view.
     */
    private static final ObjectMapper mapper = JsonUtil.getCommonMapper();
    private static final Logger logger = LoggerFactory.getLogger(ResultServiceJsonProxy.class);
    private ResultService resultService;

    public ResultServiceJsonProxy(ResultService resultService) {
        this.resultService = resultService;
    }

    /**
     * JavaScript interface method for web view.
     *
     * @param resultId Database ID of the result that should be found.
     * @return The found result, or an empty json object, if no result was found.
     */
    @JavascriptInterface
    public String findResultById(int resultId) {

        // The int from JavaScript widens to the long id that the service expects.
        BenchmarkResultDbEntry result = resultService.getResultById(resultId);

        // "{}" means either no match or a serialization failure, and the page cannot tell which.
        if (result == null) {
            return "{}";
        }

        try {
            return mapper.writeValueAsString(result);
        } catch (JsonProcessingException e) {
            logger.error("could not write json", e);
        }

        return "{}";
    }

    /**
     * Finds a result by its database ID.
     *
     * @param resultId Database ID of the result that should be found.
     * @return The found result, or null if not found
     */
    public BenchmarkResultDbEntry findResult(int resultId) {

        // The returned entry already has its sub-scores rounded and sorted, because getResultById
        // changes them in place.
        return resultService.getResultById(resultId);
    }

    /**
     * JavaScript interface method for web view.
     *
     * @return A JSON array with all result objects, or an empty json object if error occurs.
     */
    @JavascriptInterface
    public String getResults() {

        try {
            // This rereads the database on every call. On failure the page gets "{}" rather than
            // an empty array.
            final String resultArray = mapper.writeValueAsString(resultService.getResults());
            // This logs every stored result as JSON at info level.
            logger.info("All results: {}", resultArray);
            return resultArray;
        } catch (JsonProcessingException e) {
            logger.error("failed to write results as json", e);
        }
        return "{}";
    }
}
