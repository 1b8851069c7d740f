/*
 * Command-line entry point that turns result packages on disk into one XML or HTML export file.
 * main parses the arguments against getOptions and takes inputs either from --input or from the
 * positional arguments. scanForFiles then replaces every directory in that list with its contents
 * until only files remain. Each file is opened as a result package, using an explicit product when
 * --product was given, and the whole list goes to the export service in one call. The output file
 * is written twice: first with placeholder text before any package is opened, then with the
 * exported bytes. printHelp supplies the usage text on --help and on most argument errors.
 */
package com.nornetec.arielle.export.main;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.io.ByteSource;
import com.google.common.io.FileWriteMode;
import com.google.common.io.Files;
import com.nornetec.arielle.export.ExportService;
import com.nornetec.arielle.export.impl.ExportParameters;
import com.nornetec.arielle.export.impl.ExportServiceImpl;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.resultpackage.ResultPackageAsModels;
import com.nornetec.arielle.resultpackage.ResultPackageOpenService;
import com.nornetec.arielle.resultpackage.impl.ResultPackageOpenServiceImpl;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The parsed command line is kept in a field, so each main call replaces the state of the previous
 * one; the static main builds a fresh instance per run.
 */
public class ResultExporterMain {

    Logger log = LoggerFactory.getLogger(ResultExporterMain.class);

    /**
     * Opens each input as a result package; main picks the overload with or without a product.
     */
    private ResultPackageOpenService packageOpenService = new ResultPackageOpenServiceImpl();
    /**
     * Besides producing the bytes, this service collects per-package error messages that main
     * reads through getErrors after the export call, so the same instance must serve both calls.
     */
    private ExportService exportService = new ExportServiceImpl();

    /**
     * Holds the result of parsing, not a parser; main sets it before any option is read, and every
     * later step of the same run reuses it.
     */
    private CommandLine commandLineParser;

    /**
     * Builds a fresh option set on each call. OptionBuilder keeps its settings in static state
     * that create() consumes and resets, so each option's builder calls must stay together and end
     * in its own create(). Only format and output are required; when either is missing, parsing in
     * main ends in the MissingOptionException branch, which prints the message and the help even
     * if --help was given.
     */
    public Options getOptions() {
        final Options options = new Options();

        // The static option builder collects long name, description, argument, required flag and type before creating the option
        OptionBuilder.withLongOpt("help");
        OptionBuilder.withDescription("Print this help");
        // Help is the only option with a short name, -h; the others get none because create() is
        // called without an argument.
        options.addOption(OptionBuilder.create('h'));

        OptionBuilder.withLongOpt("product");
        OptionBuilder.withDescription("This is only required when opening some legacy result files. Product short name eg. pcm8, 3dm, 3dma, pcma may be needed to open some old broken result files.");
        OptionBuilder.hasArg();
        OptionBuilder.withType(String.class);
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("format");
        OptionBuilder.withDescription("Format to output: xml or html");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withType(String.class);
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("output");
        OptionBuilder.withDescription("Where to write the output file");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withType(String.class);
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("input");
        OptionBuilder.withDescription("A result file or folder to export; no other inputs may follow");
        OptionBuilder.hasArg();
        OptionBuilder.withType(String.class);
        options.addOption(OptionBuilder.create());

        // There is no hasArg call, so this is a plain flag whose presence alone is tested with
        // hasOption.
        OptionBuilder.withLongOpt("export-untyped");
        OptionBuilder.withDescription("If defined, untyped measurements are exported in addition to normal measurements");
        options.addOption(OptionBuilder.create());

        return options;
    }

    /**
     * Copies the raw array into an immutable list and runs the instance main on a new object.
     */
    public static void main(final String[] args) {
        new ResultExporterMain().main(ImmutableList.copyOf(args));
    }

    public void main(ImmutableList<String> allArgs) {

        final Options options = getOptions();

        try {

            // With false, the parser keeps reading options after the first positional argument, so
            // 'a.zip --format xml' still sets the format; an unknown token starting with a dash
            // raises a ParseException instead of becoming an input. The null argument passes no
            // extra property values.
            final boolean stopAtNonOption = false;
            commandLineParser = new DefaultParser().parse(options, allArgs.toArray(new String[0]), null, stopAtNonOption);

        } catch (MissingOptionException e) {
            System.out.println(e.getMessage());
            System.out.println();
            printHelp(options);
            return;
        } catch (ParseException e) {
            log.error("Parsing args", e);
            printHelp(options);
            return;
        }

        if (commandLineParser.hasOption("help")) {
            printHelp(options);
            return;
        }

        // UNKNOWN marks that no product was given, and it later selects the openZip overload
        // without a product.
        Product product = Product.UNKNOWN;

        if (commandLineParser.hasOption("product")) {
            final String productShortName = commandLineParser.getOptionValue("product");
            product = Product.parseShortName(productShortName);
            // parseShortName reports an unrecognised name as UNKNOWN, so an explicit but bad
            // --product value stops the run here rather than falling back to detection.
            if (product == Product.UNKNOWN) {
                printHelp(options);
                throw new RuntimeException("Failed to parse product short name. " + productShortName);
            }
        }

        final ArrayList<File> inputFiles = new ArrayList<>();

        // --input names exactly one file or folder and excludes positional inputs: 'x.zip --input
        // y.zip' fails with 'Unrecognized arguments: x.zip'.
        if (commandLineParser.hasOption("input")) {
            inputFiles.add(new File(commandLineParser.getOptionValue("input")));

            if (commandLineParser.getArgs().length > 0) {
                printHelp(options);
                throw new RuntimeException("Unrecognized arguments: " + Joiner.on(" ").join(commandLineParser.getArgs()));
            }
        } else {
            // Without --input, every positional argument becomes an input, in command-line order.
            final String[] remainingArgs = commandLineParser.getArgs();
            for (String arg : remainingArgs) {
                inputFiles.add(new File(arg));
            }
        }

        // Help is printed here and the run stops without touching the output file.
        if (inputFiles.size() == 0) {
            System.out.println("No input files or folders were given.");
            printHelp(options);
            return;
        }

        // Replaces directories in place with their contents and throws if any path is missing, so
        // the count logged below covers files only.
        scanForFiles(inputFiles);

        log.info("Processing " + inputFiles.size() + " files");


        final File outFile = new File(commandLineParser.getOptionValue("output"));

        // Writing the placeholder first creates or truncates the output, and it ends the run
        // before any package is opened if the path cannot be written; if a later step throws, the
        // file holds only this text.
        try {
            Files.asByteSink(outFile, new FileWriteMode[0]).write("exporting".getBytes(Charsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException("Failed to write " + outFile, e);
        }

        final ImmutableList.Builder<ResultPackageAsModels> resultPackages = ImmutableList.builder();

        // Packages are opened in list order, and all of them stay in memory until the single
        // export call below.
        for (File inputFile : inputFiles) {
            final ByteSource byteSource = Files.asByteSource(inputFile);

            if (product == Product.UNKNOWN) {
                resultPackages.add(packageOpenService.openZip(byteSource, inputFile.getAbsolutePath()));
            } else {
                resultPackages.add(packageOpenService.openZip(byteSource, product, inputFile.getAbsolutePath()));
            }
        }

        // Matching is case-sensitive, so 'XML' reaches the default branch and throws only after
        // all inputs were opened. The option is required, so the value is not null here.
        final String format = commandLineParser.getOptionValue("format");

        final boolean exportUntyped = commandLineParser.hasOption("export-untyped");
        final byte[] outputBin;
        switch (format) {
            case "xml":
                // XML and HTML are given different level-type sets, and the third argument carries
                // the --export-untyped flag.
                final ExportParameters exportParametersXml = new ExportParameters(ExportParameters.ALL_LEVEL_TYPES_BUT_LOWEST, false, exportUntyped);
                outputBin = exportService.exportAsXml(resultPackages.build(), exportParametersXml);
                break;

            case "html":
                final ExportParameters exportParametersHtml = new ExportParameters(ExportParameters.ALL_LEVEL_TYPES_BUT_OVERALL, false, exportUntyped);
                outputBin = exportService.exportAsHtml(resultPackages.build(), exportParametersHtml);
                break;

            default:
                throw new RuntimeException("Unknown format " + format);
        }

        // Errors are keyed by package and valued by message; only the messages are logged,
        // followed by the product short names listed as a hint for --product.
        final ImmutableMap<ResultPackageAsModels, String> errors = exportService.getErrors();
        if (errors.size() > 0) {
            log.info("Export failed for following files:");
            for (Map.Entry<ResultPackageAsModels, String> error : errors.entrySet()) {
                log.info("   * {}", error.getValue());
            }
            log.info("You can try to define the product (--product option) from the following list:");
            log.info("   * 3dm (3DMark)");
            log.info("   * 3dma (3DMark Android)");
            log.info("   * pcm8 (PCMark 8)");
            log.info("   * pcma (PCMark for Android)");
            log.info("eg. define the product by giving option such as --product pcm8");
        }

        // A null result leaves the placeholder text in the output file; otherwise the same sink
        // mode overwrites it with the export.
        if (outputBin != null) {
            try {
                Files.asByteSink(outFile, new FileWriteMode[0]).write(outputBin);
            } catch (IOException e) {
                throw new RuntimeException("Failed to write " + outFile, e);
            }
        }
    }

    /**
     * Expands directories in place until the list holds only files. A directory is removed and its
     * entries are inserted at the same index without advancing i, so nested directories are
     * expanded depth-first and empty ones simply vanish. Example: [d, x], where d holds a and
     * subfolder e holds b, becomes [a, e, x] and then [a, b, x], in the order listFiles returns
     * entries.
     */
    private void scanForFiles(ArrayList<File> inputFiles) {
        int i = 0;

        while (i<inputFiles.size()) {
            final File inputFile = inputFiles.get(i);
            // This check comes before the directory test, so a missing path anywhere in the list
            // ends the whole run.
            if (!inputFile.exists()) {
                throw new RuntimeException("File " + inputFile.getAbsolutePath() + " does not exist.");
            }

            if (inputFile.isDirectory()) {
                inputFiles.remove(i);
                inputFiles.addAll(i, Lists.newArrayList(inputFile.listFiles()));
            } else {
                i++;
            }
        }
    }

    /**
     * Prints the usage block with HelpFormatter's default width and paddings, assembled from its
     * lower-level printing calls rather than printHelp.
     */
    private void printHelp(Options options) {
        final HelpFormatter formatter = new HelpFormatter();

        // A null comparator keeps options in the order getOptions added them instead of sorting
        // them by name.
        formatter.setOptionComparator(null);
        final int termWidth = formatter.defaultWidth;

        final PrintWriter out = new PrintWriter(System.out);
        final int commandSpace = formatter.defaultLeftPad;
        final int descriptionSpace = formatter.defaultDescPad;

        // The first space comes after the 23-character command name, so with the default
        // 7-character prefix 'usage: ' the wrapped lines of this text are indented 23 + 1 + 7 = 31
        // columns.
        final String cmdLineSyntax = "arielle-result-exporter [OPTIONS]... [INPUT]...\nExport Nornetec result files into XML or HTML formats. Input can be result files or directories containing result files.\n";
        final String header = null;
        final String footer = null;

        if (cmdLineSyntax == null || cmdLineSyntax.length() == 0) {
            throw new IllegalArgumentException("cmdLineSyntax not provided");
        }

        // Wrapped lines are indented past the syntax prefix and the first word
        formatter.printWrapped(out, termWidth, cmdLineSyntax.indexOf(' ') + 1 + formatter.defaultSyntaxPrefix.length(),
                new StringBuffer().append(formatter.defaultSyntaxPrefix).append(cmdLineSyntax).toString());

        if (header != null && header.trim().length() > 0) {
            formatter.printWrapped(out, termWidth, header);
        }

        // Options print with the default left and description padding at the default width.
        formatter.printOptions(out, termWidth, options, commandSpace, descriptionSpace);

        if (footer != null && footer.trim().length() > 0) {
            formatter.printWrapped(out, termWidth, footer);
        }

        // The writer buffers output to System.out, so it must be flushed for the text to appear;
        // it is not closed, which leaves System.out open.
        out.flush();
    }
}
