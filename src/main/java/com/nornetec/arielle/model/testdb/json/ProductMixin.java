package com.nornetec.arielle.model.testdb.json;

import com.fasterxml.jackson.annotation.JsonFormat;

/**
 * Test database files name a product by its constant name ("PCM_ANDROID").
 */
@JsonFormat(shape = JsonFormat.Shape.STRING)
public abstract class ProductMixin {
}
