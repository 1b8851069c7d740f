/*
 * Mutable bean for one row of the local results table: ResultsDataSource fills it from the
 * columns, or reads it to insert a row. The @JsonIgnore getters derive their scores from the
 * parsed ResultJson instead of storing them, so they stay out of JSON output and always follow the
 * current result. getMarkScore reads the overall score, and the other score getters scan the sub
 * scores through getSubScore, so a missing score reads as 0.
 */
package com.nornetec.booga.application.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.nornetec.arielle.model.types.ResultBaseType;
import com.nornetec.sereia.model.ResultJson;
import com.nornetec.sereia.model.SubScoreJson;

import org.joda.time.Instant;

/**
 * One stored benchmark result: the result zip, its scores and when and where it was run.
 */
public class BenchmarkResultDbEntry {

    /**
     * Null until the row is inserted; storeResult then sets it to the generated row id.
     */
    private Long id;
    private String resultFilePath;
    private ResultJson result;
    private String androidVersion;
    /**
     * Stored as epoch milliseconds in utc_date; storeResult fills it with the current time when it
     * is null.
     */
    private Instant utcDate;
    private String testVersion;
    private boolean defaultSettingsUsed;

    public BenchmarkResultDbEntry() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getResultFilePath() {
        return resultFilePath;
    }

    public void setResultFilePath(String resultFilePath) {
        this.resultFilePath = resultFilePath;
    }

    public ResultJson getResult() {
        return result;
    }

    public void setResult(ResultJson result) {
        this.result = result;
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    /**
     * Writes the instant as its ISO-8601 toString text rather than as a bean or a number.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    public Instant getUtcDate() {
        return utcDate;
    }

    public void setUtcDate(Instant utcDate) {
        this.utcDate = utcDate;
    }

    public String getTestVersion() {
        return testVersion;
    }

    public void setTestVersion(String testVersion) {
        this.testVersion = testVersion;
    }

    public boolean isDefaultSettingsUsed() {
        return defaultSettingsUsed;
    }

    public void setDefaultSettingsUsed(boolean defaultSettingsUsed) {
        this.defaultSettingsUsed = defaultSettingsUsed;
    }

    @JsonIgnore
    public double getMarkScore() {
        return result == null ? 0 : result.getOverallScore();
    }

    @JsonIgnore
    public double getGraphicsScore() {
        return getSubScore(ResultBaseType.GRAPHICS_SCORE);
    }

    @JsonIgnore
    public double getPhysicsScore() {
        return getSubScore(ResultBaseType.PHYSICS_SCORE);
    }

    @JsonIgnore
    public double getDemoFps() {
        return getSubScore(ResultBaseType.DEMO);
    }

    @JsonIgnore
    public double getGt1Fps() {
        return getSubScore(ResultBaseType.GT_1);
    }

    @JsonIgnore
    public double getGt2Fps() {
        return getSubScore(ResultBaseType.GT_2);
    }

    @JsonIgnore
    public double getPhysicsFps() {
        return getSubScore(ResultBaseType.PHYSICS_TEST);
    }

    /**
     * The sub score of the given kind, 0 when the result has none.
     */
    private double getSubScore(ResultBaseType type) {
        if (result != null && result.getSubScores() != null) {
            // The first sub score of the requested base type wins; e.g. with sub scores GT_1=30.5
            // and GT_2=20.1, getGt2Fps returns 20.1.
            for (SubScoreJson subScore : result.getSubScores()) {
                if (subScore.getResultType().getResultBaseType() == type) {
                    return subScore.getScore();
                }
            }
        }
        // A result with no sub scores also gives 0, so a missing score cannot be told apart from a
        // real zero.
        return 0;
    }
}
