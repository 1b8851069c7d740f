package com.nornetec.arielle.serialization;

import com.nornetec.arielle.model.si.SystemInfoXmlModel;

import org.w3c.dom.Document;

/**
 * Reads a desktop system information document (SI.xml).
 */
public interface SystemInfoXmlSerializer {

    SystemInfoXmlModel deserializeDocument(Document document);
}
