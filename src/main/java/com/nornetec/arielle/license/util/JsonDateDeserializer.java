/*
 * Jackson deserializer that turns a JSON integer into a Date taken as epoch milliseconds, and the
 * text of any other token into a Date parsed as a UTC day.
 */
package com.nornetec.arielle.license.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Licence dates in license_data.json: "yyyy-MM-dd" (UTC) or epoch milliseconds.
 */
public class JsonDateDeserializer extends JsonDeserializer<Date> {
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    @Override
    public Date deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        // An integer token counts as milliseconds since the epoch, so 0 gives the epoch itself.
        if (parser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
            return new Date(parser.getLongValue());
        }
        // Builds a new formatter on each call, because SimpleDateFormat keeps state while it
        // parses.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.ROOT);
        // With UTC, a day string stands for that day's midnight in UTC, whatever the JVM's default
        // zone is.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(parser.getText());
        } catch (ParseException e) {
            // Text that does not parse goes to the context's weird-string handling, which either
            // throws or returns a value that a registered problem handler supplies.
            return (Date) context.handleWeirdStringValue(Date.class, parser.getText(), "expected " + DATE_FORMAT);
        }
    }
}
