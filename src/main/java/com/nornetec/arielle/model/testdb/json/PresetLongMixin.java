package com.nornetec.arielle.model.testdb.json;

import com.fasterxml.jackson.annotation.JsonFormat;

/**
 * Test database files name a preset by its full constant name ("DEFAULT"), not its short name.
 */
@JsonFormat(shape = JsonFormat.Shape.STRING)
public abstract class PresetLongMixin {
}
