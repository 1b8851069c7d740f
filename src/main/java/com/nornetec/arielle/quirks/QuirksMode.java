/*
 * Rewrites result documents of older formats by running plugin classes found on the classpath. The
 * constructor scans the plugins package once and instantiates every non-abstract QuirkPlugin not
 * marked QuirkIgnore, sorted by class name. handleQuirks then runs, in that order, each plugin
 * whose QuirkConfig lists the given product, changing the document in place.
 */
package com.nornetec.arielle.quirks;

import com.google.common.collect.ImmutableList;
import com.google.common.reflect.ClassPath;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.quirks.annotations.QuirkConfig;
import com.nornetec.arielle.quirks.annotations.QuirkIgnore;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Runs the quirk plugins of the plugins package over a result document: every concrete
 * QuirkPlugin there that is not marked QuirkIgnore and whose QuirkConfig names the product, in
 * class name order.
 */
public class QuirksMode {

    private static final Logger log = LoggerFactory.getLogger(QuirksMode.class);

    /**
     * Only top-level classes directly in this package are scanned; nested classes and subpackages
     * are not picked up.
     */
    private static final String PLUGIN_PACKAGE = QuirksMode.class.getPackage().getName() + ".plugins";

    private final ImmutableList<QuirkPlugin> plugins;

    public QuirksMode() {
        plugins = findPlugins();
    }

    public void handleQuirks(Document document, Product product) {
        for (QuirkPlugin plugin : plugins) {
            QuirkConfig config = plugin.getClass().getAnnotation(QuirkConfig.class);
            // A plugin without QuirkConfig never runs. With Product.UNKNOWN, only plugins that
            // list UNKNOWN apply.
            if (config != null && Arrays.asList(config.value()).contains(product)) {
                log.debug("Quirk {} for {}", plugin.getClass().getSimpleName(), product);
                plugin.handleQuirk(document, product);
            }
        }
    }

    private static ImmutableList<QuirkPlugin> findPlugins() {
        List<Class<?>> classes = new ArrayList<>();
        try {
            ClassLoader loader = QuirksMode.class.getClassLoader();
            for (ClassPath.ClassInfo info : ClassPath.from(loader).getTopLevelClasses(PLUGIN_PACKAGE)) {
                // Every class in the package is loaded, including ones that turn out not to be
                // plugins.
                classes.add(info.load());
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to find quirk plugins", e);
        }
        // Sorting by fully qualified name fixes the run order, so a plugin that relies on
        // another's rewrite must sort after it.
        classes.sort(Comparator.comparing(Class::getName));

        ImmutableList.Builder<QuirkPlugin> builder = ImmutableList.builder();
        for (Class<?> clazz : classes) {
            if (QuirkPlugin.class.isAssignableFrom(clazz) && !Modifier.isAbstract(clazz.getModifiers())
                    && !clazz.isAnnotationPresent(QuirkIgnore.class)) {
                try {
                    // Each plugin needs a no-argument constructor; any failure to build one makes
                    // the QuirksMode constructor throw.
                    builder.add((QuirkPlugin) clazz.getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Failed to create quirk plugin " + clazz.getName(), e);
                }
            }
        }
        return builder.build();
    }
}
