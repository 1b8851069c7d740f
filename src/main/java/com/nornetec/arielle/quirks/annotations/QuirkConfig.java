package com.nornetec.arielle.quirks.annotations;

import com.nornetec.arielle.model.types.Product;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The products whose result documents a quirk plugin applies to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface QuirkConfig {

    Product[] value();
}
