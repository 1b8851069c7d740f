/*
 * A Jackson module for the HTML mapper that changes output only through mixins. Each Score is
 * written as the string of its integer value. The export model's scores map is written under
 * "subScores" as an array of name/value/unit objects, with its top-level properties put in a fixed
 * order.
 */
package com.nornetec.arielle.export.impl;

import com.google.common.collect.ImmutableMap;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.nornetec.arielle.model.PassResultTypeKey;
import com.nornetec.arielle.model.scores.Score;

import java.io.IOException;
import java.util.Map;

final class HtmlExportJacksonModule extends SimpleModule {

  private static final long serialVersionUID = -7023933588524631363L;

  public HtmlExportJacksonModule() {
    super(HtmlExportJacksonModule.class.getSimpleName(), new Version(1, 0, 0, "", "", ""));
  }

  @Override
  public void setupModule(SetupContext context) {
    // Any Score in the model collapses to one string; for example, an int value of 1234 is written
    // as "1234".
    context.setMixInAnnotations(Score.class, OverallScoreMixin.class);
    context.setMixInAnnotations(ExportJsonModel.class, ExportJsonModelMixin.class);
  }

  /**
   * The listed properties come first in this order, and any others follow them.
   */
  @JsonPropertyOrder({"title", "header", "score", "gpu", "cpu", "name", "description", "scores"})
  private interface ExportJsonModelMixin extends ExportJsonModel {
    @JsonProperty("subScores")
    @Override
    @JsonSerialize(using = MapToValuesArraySerializer.class)
    ImmutableMap<PassResultTypeKey, NameValueUnitJson> getScores();
  }

  /**
   * Walks the map in its own entry order. It uses the key's UI name rather than its export name,
   * so the HTML shows display labels.
   */
  private static class MapToValuesArraySerializer
      extends JsonSerializer<ImmutableMap<PassResultTypeKey, NameValueUnitJson>> {

    @Override
    public void serialize(
            ImmutableMap<PassResultTypeKey, NameValueUnitJson> value,
            JsonGenerator jgen, SerializerProvider provider)
        throws IOException {

      jgen.writeStartArray();
      for (Map.Entry<PassResultTypeKey, NameValueUnitJson> entry : value.entrySet()) {
        jgen.writeStartObject();
        jgen.writeStringField("name", entry.getKey().getUiName());
        jgen.writeStringField("value", entry.getValue().getValue());
        jgen.writeStringField("unit", entry.getValue().getUnit());
        jgen.writeEndObject();
      }
      jgen.writeEndArray();
    }
  }

  private interface OverallScoreMixin extends Score {
    @JsonValue
    @Override
    @JsonSerialize(using = ToStringSerializer.class)
    int getIntValue();
  }
}
