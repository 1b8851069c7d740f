package com.nornetec.arielle.serialization;

import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.WorkloadResult;

import java.util.List;

import org.w3c.dom.Document;

/**
 * Turns run states, workload settings and workload results into XML and back: the form in which
 * they travel between the run activity and the workloads and are stored in a result zip.
 */
public interface ResultSerializer {
  Document serializeDocument(BenchmarkRunState runState);

  /**
   * Throws IllegalArgumentException on a name (test, result type, setting) the model does not know.
   */
  BenchmarkRunState deserializeDocument(Document document);

  /**
   * Leaves out what the model does not know instead of failing.
   */
  BenchmarkRunState deserializeDocumentInvalid(Document document);

  String serializeSettings(List<ConcreteSetting> settings);

  List<ConcreteSetting> deserializeSettingsXml(String xml);

  String serializeWorkloadResult(WorkloadResult result);

  WorkloadResult deserializeWorkloadResult(String xml);
}
