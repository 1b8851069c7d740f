/*
 * Turns result packages into export models and then into either a ZIP of HTML reports or one XML
 * document of flat rows. Both paths go through getExportModels, which loads TestDb from each
 * package, builds a model with the shared exportJsonService, and rebuilds the errors field, so
 * getErrors reflects only the latest export call on this instance. The HTML path writes each model
 * as JSON into an index.html template. The XML path splits each model into one row per pass,
 * flattens each row with xmlJsonMapper and writes it as elements. Both static mappers are
 * configured once in the static block and shared by every instance.
 */
package com.nornetec.arielle.export.impl;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.ByteSource;
import com.google.common.io.Resources;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nornetec.arielle.export.ExportService;
import com.nornetec.arielle.model.PassResultTypeKey;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.resultpackage.ResultPackageAsModels;
import com.nornetec.arielle.resultpackage.ResultPackageFactory;
import com.nornetec.arielle.resultpackage.impl.ResultPackageFactoryImpl;
import com.nornetec.arielle.util.FlatKey;
import com.nornetec.arielle.util.JsonFlattener;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.arielle.util.ResourceUtil;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.arielle.util.ZipUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ExportServiceImpl implements ExportService {

  private static final Logger log = LoggerFactory.getLogger(ExportServiceImpl.class);

  /**
   * Shared by all instances and used only by the legacy exportAsHtml overload to parse raw XML
   * strings into a package.
   */
  private static final ResultPackageFactory resultPackageFactory =
      new ResultPackageFactoryImpl();

  /**
   * The HTML and XML mappers get different modules in the static block below, which is what makes
   * the two outputs differ in field names and shape.
   */
  static final ObjectMapper htmlJsonMapper = JsonUtil.getCommonMapper();
  static final ObjectMapper xmlJsonMapper = JsonUtil.getCommonMapper();

  private static final ExportJsonService exportJsonService = new ExportJsonServiceImpl();

  static {
    htmlJsonMapper.registerModule(new HtmlExportJacksonModule());
    xmlJsonMapper.registerModule(new XmlExportJacksonModule());
    // NON_DEFAULT drops properties holding default values, so such fields produce no column
    // element in the XML.
    xmlJsonMapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
  }

  @Deprecated
  private final Product product;

  /**
   * Empty until the first export, then replaced with a new map by every getExportModels call.
   */
  private ImmutableMap<ResultPackageAsModels, String> errors = ImmutableMap.of();

  @Deprecated
  public ExportServiceImpl(Product product) {
    this.product = product;
  }

  public ExportServiceImpl() {
    product = Product.UNKNOWN;
  }

  @Deprecated
  @Override
  public final byte[] exportAsHtml(String siXml, String resultXml) {
    // Wraps the two XML strings into one package using the stored product and a fixed source
    // label. Passing null parameters makes the HTML defaults apply.
    ResultPackageAsModels resultPackage = resultPackageFactory.getPackage(siXml,
            resultXml, product, "legacy export api");
    return exportAsHtml(ImmutableList.of(resultPackage), null);
  }

  @Override
  public final byte[] exportAsHtml(ImmutableList<ResultPackageAsModels> resultPackages,
                                   ExportParameters exportParameters) {
    ExportParameters params = exportParameters == null ? ExportParameters.HTML_DEFAULTS : exportParameters;
    ImmutableList<ExportJsonModel> exportJsonModelList = getExportModels(resultPackages, params);
    return exportAsHtmlZip(exportJsonModelList);
  }

  private ImmutableList<ExportJsonModel> getExportModels(
      ImmutableList<ResultPackageAsModels> resultPackages, ExportParameters exportParameters) {
    ImmutableList.Builder<ExportJsonModel> builder = ImmutableList.builder();
    ImmutableMap.Builder<ResultPackageAsModels, String> errors = ImmutableMap.builder();
    for (ResultPackageAsModels resultPackage : resultPackages) {
      log.info("Parsing " + resultPackage.getSourceId());
      ExportJsonModel exportJsonModel;
      try {
        // TestDb is loaded from this package's own test families before its model is built.
        TestDb.load(
                resultPackage.getBenchmarkRunState().getBenchmarkTestFamilies());
        exportJsonModel =
            exportJsonService.createExportJsonModel(resultPackage, exportParameters);
        // Caches are evicted only after a successful build; a failing package skips this step.
        resultPackage.evictCaches();
      } catch (Exception e) {
        // A failure becomes a placeholder model that carries the message, so the output list keeps
        // the same length and order as the input. The exception itself is logged only at debug
        // level.
        String message = "Failed to export result file " + resultPackage.getSourceId() + ":" +
                e.getMessage();
        log.debug(message, e);
        exportJsonModel = new ExportJsonModelImpl();
        exportJsonModel.setError(message);
        errors.put(resultPackage, message);
      }
      builder.add(exportJsonModel);
    }
    // Overwrites the errors from any earlier call, even when this run has no failures.
    this.errors = errors.build();
    return builder.build();
  }

  @Override
  public final byte[] exportAsXml(ImmutableList<ResultPackageAsModels> resultPackages,
                            ExportParameters exportParameters) {
    ImmutableList<ImmutableMap<FlatKey, Object>> exportedMapsList =
        exportAsMaps(resultPackages, exportParameters);
    return exportMapsToXml(exportedMapsList);
  }

  private ImmutableList<ImmutableMap<FlatKey, Object>> exportAsMaps(
      ImmutableList<ResultPackageAsModels> resultPackages,
      ExportParameters exportParameters) {

    ExportParameters params = exportParameters == null ? ExportParameters.XML_DEFAULTS
            : exportParameters;

    ImmutableList<ExportJsonModel> exportModels = getExportModels(resultPackages, params);

    ImmutableList.Builder<ExportJsonModel> builder = ImmutableList.builder();

    // make one row for each pass
    for (ExportJsonModel exportModel : exportModels) {
      // The LinkedHashSet removes duplicates and keeps first-seen order; for example, keys with
      // passes 0, 1, 0, 2 yield rows for passes 0, 1 and 2.
      Set<Integer> passes = new LinkedHashSet<>();
      for (PassResultTypeKey passResultTypeKey : exportModel.getScores().keySet()) {
        passes.add(passResultTypeKey.getPassIndex());
      }
      if (passes.isEmpty()) {
        // no passes, so add the main result row as it is
        builder.add(exportModel);
      } else {
        for (Integer pass : ImmutableSet.copyOf(passes)) {
          builder.add(exportModel.copyWithOnlyPass(pass));
        }
      }
    }

    return convertExportModelsToMaps(builder.build());
  }

  private ImmutableList<ImmutableMap<FlatKey, Object>> convertExportModelsToMaps(
          ImmutableList<ExportJsonModel> exportJsonModelList) {

    ImmutableList.Builder<ImmutableMap<FlatKey, Object>> exportedMapsList = ImmutableList.builder();
    
    for (ExportJsonModel exportJsonModel : exportJsonModelList) {
      ImmutableMap<FlatKey, Object> exportedMapRow;
      try {
        // Each model becomes a FlatKey-to-value map through a JSON tree. If that fails, the row
        // becomes a single error_message entry, so the row count is still kept.
        exportedMapRow = JsonFlattener.getMap(xmlJsonMapper.valueToTree(exportJsonModel));
      } catch (Exception e) {
        String message = "Failed to export data:\n" + e.getMessage() + "\n" + "data:\n" + exportJsonModel;
        log.error(message, e);
        exportedMapRow = ImmutableMap.of(
                new FlatKey(ImmutableList.of("error_message")),
                message);
      }
      exportedMapsList.add(exportedMapRow);
    }
    return exportedMapsList.build();
  }

  private byte[] exportMapsToXml(
      ImmutableList<ImmutableMap<FlatKey, Object>> exportedMaps) {
    log.info("Exporting " + exportedMaps.size() + " rows to XML.");

    Document doc = XmlUtil.newDocument();
    Element rootElem = XmlUtil.addElement(doc, "benchmark");
    Element resultsElem = XmlUtil.addElement(rootElem, "results");
    for (ImmutableMap<FlatKey, Object> exportedMap : exportedMaps) {
      Element resultElem = XmlUtil.addElement(resultsElem, "result");
      try {
        addMap(resultElem, exportedMap);
      } catch (Exception e) {
        // The error element is added beside any elements addMap had already written for this row.
        Element errorMessageElement = XmlUtil.addElement(resultElem, "error_message");
        String errorMessage = "Failed to export data:\n" + e.getMessage() + "\n" + "data:\n" +
                exportedMap;
        log.error(errorMessage, e);
        errorMessageElement.setTextContent(errorMessage);
      }
    }
    // Fires for zero or one rows. One exported row ends up beside one empty result; zero rows
    // leave only the empty one.
    if (XmlUtil.getElementChildren(resultsElem).size() <= 1) {
      Element result = XmlUtil.addElement(resultsElem, "result");
      XmlUtil.addComment(result, "Empty results element to give Excel a hint that "
              + "there can be multiple result rows\nand element names should be treated "
              + "as column labels.");
    }

    log.info("Generating XML.");
    return XmlUtil.documentToByteArray(doc);
  }

  @Override
  public final ImmutableMap<ResultPackageAsModels, String> getErrors() {
    return errors;
  }

  private void addMap(Element rootElement, ImmutableMap<FlatKey, Object> map) {
    for (Map.Entry<FlatKey, Object> entry : map.entrySet()) {
      // The element name comes from the key's XML form, and the text comes from toString of the
      // value. A null value throws here, and the caller's per-row catch handles it.
      Element sub = XmlUtil.addElement(rootElement, entry.getKey().getXmlKey());
      XmlUtil.addText(sub, entry.getValue().toString());
    }
  }

  private byte[] exportAsHtmlZip(ImmutableList<ExportJsonModel> exportJsonModelList) {
    try {
      return createReportZip(exportJsonModelList);
    } catch (IOException e) {
      // The IOException is wrapped as an unchecked exception, so callers of exportAsHtml see no
      // checked failure.
      throw new RuntimeException("Could not create the report ZIP!", e);
    }
  }

  /**
   * Reads the template on every call and replaces each ${jsonData} marker with the model
   * pretty-printed by htmlJsonMapper. The full JSON is also logged at info level.
   */
  static byte[] getExportHtml(ExportJsonModel exportJsonModel) {
    String html = ResourceUtil.getResourceUtf8String(ExportServiceImpl.class,
            "index.html");
    String prettyJson = JsonUtil.serializeObjectToPrettyJsonString(htmlJsonMapper, exportJsonModel);
    log.info(prettyJson);
    html = html.replace("${jsonData}", prettyJson);

    return html.getBytes(Charsets.UTF_8);
  }

  private byte[] createReportZip(ImmutableList<ExportJsonModel> exportJsonModels) throws IOException {
    // 16 KiB is only the starting size; the stream grows as entries are written.
    ByteArrayOutputStream bos = new ByteArrayOutputStream(1024 * 16);
    try (ZipOutputStream zos = new ZipOutputStream(bos)) {

      zos.setLevel(Deflater.BEST_COMPRESSION);

      // The first model is written as index.html and later ones as index_2.html, index_3.html and
      // so on.
      int resultIndex = 1;
      for (ExportJsonModel exportJsonModel : exportJsonModels) {
        byte[] html = getExportHtml(exportJsonModel);
        String name = resultIndex > 1 ? String.format(Locale.ROOT, "index_%s.html", resultIndex)
                : "index.html";
        ZipUtil.writeEntry(zos, name, ByteSource.wrap(html));
        resultIndex++;
      }

      // Support files are read from the classpath relative to this class, after all reports.
      // Leaving the try block closes the zip stream, which finishes the archive before toByteArray
      // is called.
      for (String supportFilePath : ExportConstants.HTML_SUPPORT_FILE_PATHS) {
        ZipUtil.writeEntry(zos, supportFilePath,
                Resources.asByteSource(Resources.getResource(ExportServiceImpl.class, supportFilePath)));
      }
    }
    return bos.toByteArray();
  }
}
