/*
 * Writes a whole run state into one DOM tree and reads it back. It also wraps a settings list or a
 * single workload result in a small document of its own, so each can travel as a string. Writer
 * and reader share element and attribute names and the value-type tags that valueType produces and
 * parseValue consumes, so a change on one side needs the matching change on the other. Reading
 * runs strict or loose: strict throws IllegalArgumentException on a test, set, workload, setting,
 * result type or info item the model does not know, and loose drops it with everything nested
 * under it.
 */
package com.nornetec.arielle.serialization.xml.impl;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.AbstractWorkloadSettingSource;
import com.nornetec.arielle.model.ApplicationInfo;
import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunError;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BmRunExecutionFsmState;
import com.nornetec.arielle.model.BmRunExecutionState;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.InfoItem;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.WorkloadSet;
import com.nornetec.arielle.model.impl.CustomWorkloadResultItem;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.serialization.ResultSerializer;
import com.nornetec.arielle.serialization.SerializerBehavior;
import com.nornetec.arielle.util.WorkloadSetTypeUtil;
import com.nornetec.arielle.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The run state XML ("Arielle.xml"):
 * <pre>
 * benchmark (product, product_version)
 *   application_info: info (name, value)*
 *   test_info: benchmark_tests/benchmark_test (name, version, test_run_type), workload_sets/workload_set (name)
 *   execution_state (fsm_state, workload_index, looping_counter)
 *   settings: setting (name, type, value)*
 *   sets: set (name, settings, workloads: workload (name, settings, workload_results))*
 *   results: result (name, pass, status, value)*
 *   errors: error (status, message)*
 *   installed_workloads: installed_workload (name, version)*
 * </pre>
 * Tests are named by their camel case names, result types and settings by their Java constant
 * names, workloads and sets by their names.
 */
public class JavaxDomResultXmlSerializerImpl implements ResultSerializer {

  // ---- serialization ----

  @Override
  public Document serializeDocument(BenchmarkRunState state) {
    Document doc = XmlUtil.newDocument();
    // The root carries product and product version as attributes, and deserialize rebuilds the
    // state from these two before anything else.
    Element root = XmlUtil.addElement(doc, "benchmark");
    root.setAttribute("product", state.getProduct().name());
    root.setAttribute("product_version", state.getProductVersion().getVersionString());

    Element appInfo = XmlUtil.addElement(root, "application_info");
    for (InfoItem item : state.getApplicationInfo().getInfoItems()) {
      Element info = XmlUtil.addElement(appInfo, "info");
      // Info names are written lower case and read back by upper-casing with Locale.ROOT before
      // InfoItemType.valueOf. Locale.ROOT keeps the mapping independent of the default locale;
      // under a Turkish locale, for example, i would upper-case to a dotted capital I.
      addTextElement(info, "name", item.getType().name().toLowerCase(Locale.ROOT));
      // A null value writes no value element, and the reader turns that back into a null value.
      addTextElement(info, "value", item.getValue());
    }
    Element testInfo = XmlUtil.addElement(root, "test_info");
    // The reader looks up exactly these two children, benchmark_tests and workload_sets, under
    // test_info.
    testInfo.appendChild(TestInfoSerializer.serializeBenchmarkTestInfoItems(doc, state.getBenchmarkTestInfoItems()));
    testInfo.appendChild(TestInfoSerializer.serializeWorkloadSetTypes(doc, state.getSelectedWorkloadSetTypes()));

    BmRunExecutionState execution = state.getBmRunExecutionState();
    Element executionState = XmlUtil.addElement(root, "execution_state");
    // Execution state goes into attributes. The FSM state is written by enum constant name and
    // read with valueOf, so the constant names are part of the file format.
    executionState.setAttribute("fsm_state", execution.getFsmState().name());
    executionState.setAttribute("workload_index", Integer.toString(execution.getCurrentWorkloadIndex()));
    executionState.setAttribute("looping_counter", Integer.toString(execution.getLoopingCounter()));

    // addSettings always writes a settings element, even for an empty list, because readSettings
    // fetches it with getSingleChildElement at every level rather than with the null-checked
    // findSingleChildElement.
    addSettings(root, state.getLocalSettings());
    Element sets = XmlUtil.addElement(root, "sets");
    // Sets and workloads nest in model order, each with its own local settings and each workload
    // with its results, so reading restores the same hierarchy.
    for (WorkloadSet set : state.getSets()) {
      Element setElement = XmlUtil.addElement(sets, "set");
      addTextElement(setElement, "name", set.getType().getName());
      addSettings(setElement, set.getLocalSettings());
      Element workloads = XmlUtil.addElement(setElement, "workloads");
      for (Workload workload : set.getWorkloads()) {
        Element workloadElement = XmlUtil.addElement(workloads, "workload");
        addTextElement(workloadElement, "name", workload.getType().getName());
        addSettings(workloadElement, workload.getLocalSettings());
        Element results = XmlUtil.addElement(workloadElement, "workload_results");
        for (WorkloadResult result : workload.getResults()) {
          addWorkloadResult(results, result);
        }
      }
    }

    Element results = XmlUtil.addElement(root, "results");
    for (BenchmarkResult result : state.getResults()) {
      Element resultElement = XmlUtil.addElement(results, "result");
      // Run-level results are keyed by the result type's Java constant name, which the reader
      // resolves through TestDb.findResultTypeByJavaConstantName.
      addTextElement(resultElement, "name", result.getResultType().getJavaConstantName());
      addTextElement(resultElement, "pass", Integer.toString(result.getPassIndex()));
      addTextElement(resultElement, "status", result.getStatus().name());
      addTextElement(resultElement, "value", Integer.toString(result.getValue()));
    }
    Element errors = XmlUtil.addElement(root, "errors");
    for (BenchmarkRunError error : state.getRunErrors()) {
      Element errorElement = XmlUtil.addElement(errors, "error");
      addTextElement(errorElement, "status", error.getStatus().name());
      // A null message writes no message element and reads back as null through text().
      addTextElement(errorElement, "message", error.getMessage());
    }
    Element installed = XmlUtil.addElement(root, "installed_workloads");
    // Installed workloads use attributes only, and the reader treats this whole element as
    // optional.
    for (Map.Entry<WorkloadType, Version> entry : state.getInstalledWorkloads().entrySet()) {
      Element element = XmlUtil.addElement(installed, "installed_workload");
      element.setAttribute("name", entry.getKey().getName());
      element.setAttribute("version", entry.getValue().getVersionString());
    }
    return doc;
  }

  /**
   * Skipping null text lets optional fields such as error_message and the info value round-trip as
   * null, because text() returns null for an absent child.
   */
  private static void addTextElement(Element parent, String name, String text) {
    if (text != null) {
      XmlUtil.addText(XmlUtil.addElement(parent, name), text);
    }
  }

  /**
   * Each setting is written as its SettingType constant name, a value-type tag and its string
   * value as text; parseValue needs the tag to rebuild the right Java type.
   */
  private static void addSettings(Element parent, List<ConcreteSetting> settings) {
    Element settingsElement = XmlUtil.addElement(parent, "settings");
    for (ConcreteSetting setting : settings) {
      Element element = XmlUtil.addElement(settingsElement, "setting");
      element.setAttribute("name", setting.getType().name());
      element.setAttribute("type", valueType(setting.getValue()));
      XmlUtil.addText(element, setting.getStringValue());
    }
  }

  /**
   * The order of checks matters. Integer and Long come before the general Number so they tag as
   * integer, and Integer[] comes before Object[] because every Integer[] is also an Object[]. Any
   * other object array tags as double_array, and anything else, null included, tags as string.
   * Example: 2.5 gives double, and new Integer[]{1, 2} gives integer_array.
   */
  private static String valueType(Object value) {
    if (value instanceof Boolean) {
      return "boolean";
    } else if (value instanceof Integer || value instanceof Long) {
      return "integer";
    } else if (value instanceof Number) {
      return "double";
    } else if (value instanceof Integer[]) {
      return "integer_array";
    } else if (value instanceof Object[]) {
      return "double_array";
    }
    return "string";
  }

  private static void addWorkloadResult(Element parent, WorkloadResult result) {
    Element element = XmlUtil.addElement(parent, "workload_result");
    element.setAttribute("index", Integer.toString(result.getIndex()));
    // Index and status are attributes. The primary item is written only when present, while the
    // secondary element is always written, possibly empty.
    element.setAttribute("status", result.getStatus().name());
    addTextElement(element, "error_message", result.getErrorMessage());
    if (result.getPrimaryResultItem() != null) {
      addResultItem(XmlUtil.addElement(element, "primary"), result.getPrimaryResultItem());
    }
    Element secondary = XmlUtil.addElement(element, "secondary");
    for (WorkloadResultItem item : result.getSecondaryResultItems()) {
      addResultItem(secondary, item);
    }
  }

  private static void addResultItem(Element parent, WorkloadResultItem item) {
    Element element = XmlUtil.addElement(parent, "item");
    // A known result type is stored by its Java constant name alone; only an UNKNOWN type falls
    // back to name and unit. The reader picks the item class by whether result_type is present.
    if (item.getResultType() != ResultType.UNKNOWN) {
      element.setAttribute("result_type", item.getResultType().getJavaConstantName());
    } else {
      element.setAttribute("name", item.getName());
      element.setAttribute("unit", item.getUnit());
    }
    // Double.toString output parses back with Double.parseDouble to the same double, so item
    // values survive the round trip exactly.
    element.setAttribute("value", Double.toString(item.getDoubleValue()));
  }

  @Override
  public String serializeSettings(List<ConcreteSetting> settings) {
    Document doc = XmlUtil.newDocument();
    // The settings travel in their own document with root workload_settings, which
    // deserializeSettingsXml reads back.
    Element root = XmlUtil.addElement(doc, "workload_settings");
    addSettings(root, settings);
    return XmlUtil.documentToString(doc);
  }

  @Override
  public String serializeWorkloadResult(WorkloadResult result) {
    Document doc = XmlUtil.newDocument();
    // A single workload result is wrapped under a workload_result_document root so it can move as
    // a string, and deserializeWorkloadResult unwraps it.
    addWorkloadResult(XmlUtil.addElement(doc, "workload_result_document"), result);
    return XmlUtil.documentToString(doc);
  }

  // ---- deserialization ----

  @Override
  public BenchmarkRunState deserializeDocument(Document document) {
    // Both public readers share deserialize and differ only in the strict flag.
    return deserialize(document, true);
  }

  @Override
  public BenchmarkRunState deserializeDocumentInvalid(Document document) {
    return deserialize(document, false);
  }

  /**
   * Callers first map their model's UNKNOWN sentinel to null. This helper then either throws in
   * strict mode or passes the null on, so the caller can skip the element.
   */
  private static <T> T known(T value, boolean strict, String what) {
    if (value == null && strict) {
      throw new IllegalArgumentException("Unknown " + what);
    }
    return value;
  }

  private BenchmarkRunState deserialize(Document document, boolean strict) {
    Element root = XmlUtil.getRootElement(document, "benchmark");
    // Product.valueOf and the other enum valueOf calls below throw IllegalArgumentException on an
    // unknown name in either mode; only model lookups go through strict or loose handling.
    BenchmarkRunState state = new BenchmarkRunState(Product.valueOf(root.getAttribute("product")),
        new Version(root.getAttribute("product_version")));

    Element appInfo = XmlUtil.getSingleChildElement(root, "application_info");
    ApplicationInfo applicationInfo = state.getApplicationInfo();
    for (Element info : XmlUtil.getElementChildren(appInfo, "info")) {
      InfoItem item = ApplicationInfoDeserializer.deserializeInfo(info,
          strict ? SerializerBehavior.STRICT : SerializerBehavior.LOOSE);
      // In loose mode deserializeInfo returns UNKNOWN for an unfamiliar name, and such items are
      // dropped rather than stored.
      if (item.getType() != InfoItemType.UNKNOWN) {
        applicationInfo.setInfo(item);
      }
    }
    SerializerBehavior behavior = strict ? SerializerBehavior.STRICT : SerializerBehavior.LOOSE;
    Element testInfo = XmlUtil.getSingleChildElement(root, "test_info");
    // The product read from the root is passed on so that a test not yet in TestDb can trigger
    // loading that product's tests.
    state.setBenchmarkTestInfoItems(TestInfoDeserializer.deserializeBenchmarkTests(
        XmlUtil.getSingleChildElement(testInfo, "benchmark_tests"), behavior, state.getProduct()));
    state.setSelectedWorkloadSetTypes(TestInfoDeserializer.deserializeWorkloadSets(
        XmlUtil.getSingleChildElement(testInfo, "workload_sets"), "workload_set", behavior));

    Element execution = XmlUtil.getSingleChildElement(root, "execution_state");
    // Integer.parseInt on an absent attribute sees the empty string DOM returns and throws
    // NumberFormatException, as it does for non-numeric text.
    state.setBmRunExecutionState(new BmRunExecutionState(
        BmRunExecutionFsmState.valueOf(execution.getAttribute("fsm_state")),
        Integer.parseInt(execution.getAttribute("workload_index")),
        Integer.parseInt(execution.getAttribute("looping_counter"))));

    readSettings(root, state, strict);
    for (Element setElement : XmlUtil.getElementChildren(XmlUtil.getSingleChildElement(root, "sets"), "set")) {
      WorkloadSetType setType = workloadSetType(text(setElement, "name"), strict);
      // In loose mode an unknown set is skipped whole, including its settings, workloads and
      // results.
      if (setType == null) {
        continue;
      }
      // The set gets the state as its parent but joins the state only after all its workloads are
      // read; a workload likewise gets the set and is added after its results.
      WorkloadSet set = new WorkloadSet(setType, state);
      readSettings(setElement, set, strict);
      for (Element workloadElement : XmlUtil.getElementChildren(
          XmlUtil.getSingleChildElement(setElement, "workloads"), "workload")) {
        String name = text(workloadElement, "name");
        WorkloadType type = WorkloadType.findByName(name);
        // WorkloadType.findByName signals no match with UNKNOWN, which is mapped to null here so
        // that known() can throw or the workload can be skipped.
        if (known(type == WorkloadType.UNKNOWN ? null : type, strict, "workload " + name) == null) {
          continue;
        }
        Workload workload = new Workload(type, set);
        readSettings(workloadElement, workload, strict);
        for (Element result : XmlUtil.getElementChildren(
            XmlUtil.getSingleChildElement(workloadElement, "workload_results"), "workload_result")) {
          // Workload results are read the same way in both modes; their result types never pass
          // through known().
          workload.addResult(readWorkloadResult(result));
        }
        set.addWorkload(workload);
      }
      state.addSet(set);
    }

    for (Element result : XmlUtil.getElementChildren(XmlUtil.getSingleChildElement(root, "results"), "result")) {
      String name = text(result, "name");
      ResultType type = known(TestDb.findResultTypeByJavaConstantName(name), strict, "result type " + name);
      if (type != null) {
        // A missing pass or value element gives null text, and Integer.parseInt(null) throws
        // NumberFormatException; a missing status makes Status.valueOf(null) throw
        // NullPointerException.
        state.addResult(new BenchmarkResult(Integer.parseInt(text(result, "pass")), type,
            Integer.parseInt(text(result, "value")), Status.valueOf(text(result, "status"))));
      }
    }
    for (Element error : XmlUtil.getElementChildren(XmlUtil.getSingleChildElement(root, "errors"), "error")) {
      state.addRunError(new BenchmarkRunError(Status.valueOf(text(error, "status")), text(error, "message")));
    }
    // installed_workloads may be absent, and unknown workload names inside it are dropped even in
    // strict mode.
    Element installed = XmlUtil.findSingleChildElement(root, "installed_workloads");
    if (installed != null) {
      for (Element element : XmlUtil.getElementChildren(installed, "installed_workload")) {
        WorkloadType type = WorkloadType.findByName(element.getAttribute("name"));
        if (type != WorkloadType.UNKNOWN) {
          state.addInstalledWorkload(type, new Version(element.getAttribute("version")));
        }
      }
    }
    return state;
  }

  private static String text(Element parent, String name) {
    Element child = XmlUtil.findSingleChildElement(parent, name);
    return child == null ? null : child.getTextContent();
  }

  private static WorkloadSetType workloadSetType(String name, boolean strict) {
    // safeFindByName reports no match as WorkloadSetTypeEnum.UNKNOWN, which is turned into null
    // for known().
    WorkloadSetType type = WorkloadSetTypeUtil.safeFindByName(name);
    return known(type == WorkloadSetTypeEnum.UNKNOWN ? null : type, strict, "workload set " + name);
  }

  private static void readSettings(Element parent, AbstractWorkloadSettingSource source, boolean strict) {
    source.setSettings(readSettingList(XmlUtil.getSingleChildElement(parent, "settings"), strict));
  }

  private static List<ConcreteSetting> readSettingList(Element settingsElement, boolean strict) {
    List<ConcreteSetting> settings = new ArrayList<ConcreteSetting>();
    for (Element element : XmlUtil.getElementChildren(settingsElement, "setting")) {
      String name = element.getAttribute("name");
      SettingType type = SettingType.getByConstantName(name);
      // In loose mode unknown settings are left out of the list with no placeholder.
      if (known(type == SettingType.UNKNOWN ? null : type, strict, "setting " + name) != null) {
        settings.add(new ConcreteSetting(type, parseValue(element.getAttribute("type"), element.getTextContent())));
      }
    }
    return settings;
  }

  private static Object parseValue(String type, String text) {
    switch (type) {
      case "boolean":
        return Boolean.valueOf(text);
      case "integer":
        // Integers are parsed as long and narrowed when they fit. "42" gives Integer 42.
        // "3000000000" casts to -1294967296, does not equal itself, and stays Long 3000000000.
        long longValue = Long.parseLong(text);
        if (longValue == (int) longValue) {
          return (int) longValue;
        }
        return longValue;
      case "double":
        return Double.valueOf(text);
      case "integer_array":
      case "double_array": {
        // Empty text means an empty array, since splitting "" would give one empty part that fails
        // to parse. Example: "1, 2" tagged integer_array splits into "1" and " 2", which are
        // trimmed to Integer[]{1, 2}.
        String[] parts = text.isEmpty() ? new String[0] : text.split(",");
        // The array's element type follows the tag, matching what valueType checked on write.
        Object[] ret = "integer_array".equals(type) ? new Integer[parts.length] : new Double[parts.length];
        for (int i = 0; i < parts.length; i++) {
          ret[i] = "integer_array".equals(type) ? (Object) Integer.valueOf(parts[i].trim())
              : (Object) Double.valueOf(parts[i].trim());
        }
        return ret;
      }
      // Any other tag, string included, returns the raw text unchanged.
      default:
        return text;
    }
  }

  private static WorkloadResult readWorkloadResult(Element element) {
    WorkloadResult result = new WorkloadResult(Integer.parseInt(element.getAttribute("index")),
        Status.valueOf(element.getAttribute("status")), text(element, "error_message"));
    Element primary = XmlUtil.findSingleChildElement(element, "primary");
    if (primary != null) {
      // The primary element is optional, but when it exists its item child is fetched with
      // getSingleChildElement.
      result.setPrimaryResultItem(readResultItem(XmlUtil.getSingleChildElement(primary, "item")));
    }
    Element secondary = XmlUtil.findSingleChildElement(element, "secondary");
    if (secondary != null) {
      for (Element item : XmlUtil.getElementChildren(secondary, "item")) {
        result.addSecondaryResultItem(readResultItem(item));
      }
    }
    return result;
  }

  private static WorkloadResultItem readResultItem(Element element) {
    double value = Double.parseDouble(element.getAttribute("value"));
    // The presence of result_type picks a typed or a custom item, mirroring addResultItem. The
    // typed lookup uses getResultTypeByJavaConstantName and not known().
    if (element.hasAttribute("result_type")) {
      return new TypedWorkloadResultItem(TestDb.getResultTypeByJavaConstantName(element.getAttribute("result_type")), value);
    }
    return new CustomWorkloadResultItem(element.getAttribute("name"), element.getAttribute("unit"), value);
  }

  @Override
  public List<ConcreteSetting> deserializeSettingsXml(String xml) {
    Element root = XmlUtil.getRootElement(XmlUtil.stringToDocument(xml), "workload_settings");
    // Settings read from a string are always read loose, so unknown settings drop out, and the
    // result is an immutable copy.
    return ImmutableList.copyOf(readSettingList(XmlUtil.getSingleChildElement(root, "settings"), false));
  }

  @Override
  public WorkloadResult deserializeWorkloadResult(String xml) {
    Element root = XmlUtil.getRootElement(XmlUtil.stringToDocument(xml), "workload_result_document");
    return readWorkloadResult(XmlUtil.getSingleChildElement(root, "workload_result"));
  }
}
