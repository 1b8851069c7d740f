package com.nornetec.arielle.model;

import com.nornetec.arielle.model.types.InfoItemType;

/**
 * One piece of application information of a run.
 */
public interface InfoItem {
  InfoItemType getType();

  String getValue();
}
