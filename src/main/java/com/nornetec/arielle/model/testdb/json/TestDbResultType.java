package com.nornetec.arielle.model.testdb.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.nornetec.arielle.model.types.ResultBaseType;

/**
 * Defines how a test result can be exported to XML and outside.
 */
@JsonPropertyOrder(alphabetic = true)
public final class TestDbResultType {

  /**
   * All fields are final and set only by the constructor. Alphabetic property order keeps
   * serialized keys sorted, so written JSON is stable.
   */
  private final String xmlExportName;
  private final String uiName;
  private final String camelCaseName;
  private final ResultBaseType resultBaseType;
  private final String shortName;
  private final String urlName;
  private final int orderingPriority;

  /**
   * Defines how a test result is presented to users.
   *
   * @param xmlExportName  name that uniquely identifies this result in XML format
   * @param uiName  name displayed in website user interfaces
   * @param resultBaseType result unit (e.g. seconds, score...)
   * @param camelCaseName  camel case name of the Arielle {@link com.nornetec.arielle.model.types.ResultType}
   *                  constant that correlates to this XML-exported result
   * @param shortName  short version of the name to display in compact UI locations
   * @param urlName  URL friendly name for this result, must be unique within the test and test preset
   * @param orderingPriority the smaller the priority index the higher the result is shown in the UI
   */
  @JsonCreator
  public TestDbResultType(
      @JsonProperty("xmlExportName") String xmlExportName,
      @JsonProperty("uiName") String uiName,
      @JsonProperty("resultBaseType") ResultBaseType resultBaseType,
      @JsonProperty("camelCaseName") String camelCaseName,
      @JsonProperty("shortName") String shortName,
      @JsonProperty("urlName") String urlName,
      @JsonProperty("orderingPriority") int orderingPriority) {
    // Jackson binds arguments by their @JsonProperty names, not by position. No argument is
    // checked, so any String or resultBaseType may be null.
    this.camelCaseName = camelCaseName;
    this.resultBaseType = resultBaseType;
    this.shortName = shortName;
    this.uiName = uiName;
    this.urlName = urlName;
    this.xmlExportName = xmlExportName;
    this.orderingPriority = orderingPriority;
  }


  /**
   * @return name that uniquely identifies this result in XML format
   */
  public String getXmlExportName() {
    return xmlExportName;
  }

  /**
   * @return name displayed in website user interfaces
   */
  public String getUiName() {
    return uiName;
  }

  public String getCamelCaseName() {
    return camelCaseName;
  }

  public ResultBaseType getResultBaseType() {
    return resultBaseType;
  }

  public String getShortName() {
    return shortName;
  }

  /**
   * @return URL friendly name for the result, must be unique within the test and test preset
   */
  public String getUrlName() {
    return urlName;
  }

  public int getOrderingPriority() {
    return orderingPriority;
  }
}
