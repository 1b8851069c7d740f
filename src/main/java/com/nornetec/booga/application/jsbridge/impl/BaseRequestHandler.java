/*
 * Routes a request path to a handler method found by reflection. Subclasses call addMatcher in
 * their constructor to pair a regex with the name of a public method taking (List, Map).
 * handleRequest tries the patterns in registration order and passes the capture groups as the List
 * and the session's query parameters as the Map. It returns that method's Response, while an
 * unmatched path or an exception from the call becomes an empty 500 plain-text response. Static
 * helpers build JSON responses and read optional query values with defaults.
 */
package com.nornetec.booga.application.jsbridge.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nornetec.arielle.util.JsonUtil;
import com.google.common.base.Strings;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static fi.iki.elonen.NanoHTTPD.Response.Status.INTERNAL_ERROR;
import static fi.iki.elonen.NanoHTTPD.newFixedLengthResponse;

public class BaseRequestHandler {

    protected static final String MIME_JSON = "application/json";
    protected static final ObjectMapper mapper = JsonUtil.getCommonMapper();
    protected static final Logger logger = LoggerFactory.getLogger(BaseRequestHandler.class);
    /**
     * Checked in insertion order, so the first registered pattern that matches the whole path
     * wins.
     */
    private List<SelectorMatcher> selectorMatchers = new ArrayList<>();

    public Response handleRequest(IHTTPSession httpSession, String uri) {
        // An empty path or a bare query becomes "/", so a request on the bare prefix still reaches
        // a root pattern; query values still arrive through getParms.
        if (uri.length() == 0 || uri.startsWith("?")) {
            uri = "/";
        }

        for (SelectorMatcher selectorMatcher : selectorMatchers) {
            Matcher matcher = selectorMatcher.pattern.matcher(uri);
            logger.trace("trying pattern {}", selectorMatcher.pattern.pattern());

            // matches() requires the pattern to cover the whole path, not just part of it.
            if (matcher.matches()) {
                logger.trace("match with pattern {}", selectorMatcher.pattern.pattern());
                List<String> parameters = new ArrayList<>();
                // Groups are numbered from 1, with group 0 being the whole match and left out; a
                // group that did not take part adds null.
                for (int i = 1; i <= matcher.groupCount(); ++i) {
                    parameters.add(matcher.group(i));
                }

                Method method = selectorMatcher.method;
                logger.trace("request handled with selector {}", method.getName());
                try {
                    // Invoked on this, so the subclass instance registered the method and receives
                    // the call.
                    return (Response) method.invoke(this, parameters, httpSession.getParms());
                } catch (Exception e) {
                    logger.error("could not invoke internal handler on path {}", uri, e);
                    return newFixedLengthResponse(INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "");
                }
            }
        }

        logger.error("not implemented request path {}", uri);

        return newFixedLengthResponse(INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "");
    }

    protected void addMatcher(String pattern, String methodName) {
        Pattern methodPattern = Pattern.compile(pattern);
        Method method;

        try {
            Class<?>[] parameterTypes = new Class<?>[] { List.class, Map.class };
            // getMethod finds only public methods with exactly these parameter types, so a handler
            // with other types or non-public access is not found.
            method = getClass().getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            // Fails at registration time, that is inside the subclass constructor, when the name
            // does not resolve.
            throw new RuntimeException("No such method " + methodName);
        }
        selectorMatchers.add(new SelectorMatcher(methodPattern, method));
    }

    private class SelectorMatcher {
        public final Pattern pattern;
        public final Method method;

        public SelectorMatcher(final Pattern pattern, final Method method) {
            this.pattern = pattern;
            this.method = method;
        }
    }

    protected Response okResponse() {
        return newFixedLengthResponse(Response.Status.OK, MIME_JSON, "");
    }

    protected Response jsonResult(String json) {
        return newFixedLengthResponse(Response.Status.OK, MIME_JSON, json);
    }

    protected Response badRequest() {
        return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_JSON, "");
    }


    /**
     * Only a missing value gets the default; a non-numeric value such as "abc" throws
     * NumberFormatException.
     */
    protected static int integer(String s, int defaultValue) {
        return s != null ? Integer.parseInt(s) : defaultValue;
    }

    protected static String[] array(String s, String pattern) {
        // Null or empty gives a zero-length array instead of the one-element result String.split
        // would give.
        return Strings.isNullOrEmpty(s) ? new String[0] : s.split(pattern);
    }

    protected static String string(String s, String defaultValue) {
        return s != null ? s : defaultValue;
    }
}
