package com.nornetec.arielle.resultpackage;

import org.w3c.dom.Document;

/**
 * The XML files of a result package as parsed documents.
 */
public interface ResultPackageAsRawXml extends BaseResultPackage {

    public Document getSystemInfoXml();

    public Document getArielleXml();
}
