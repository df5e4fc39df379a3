/*
 * Overlays a PDF layout XML on a PDF and writes the marked-up result to a file, optionally
 * extracting the text under each field rectangle and printing the page's cm transformation
 * matrices. main parses the command line, and setup fills three maps keyed by the same PDF path:
 * layout file, output file and extraction file. These come from either batch directories or
 * single-file arguments. After BatchInitializer starts the PDF and PDF_LAYOUT providers, main
 * sends each PDF through runTest. runTest registers both files with those providers and then calls
 * testLayout, which drives BasePDFDocument page by page and calls extractData and
 * printConversionMatrix.
 */
package com.quatator.pdf.core;

import com.quatator.bootservice.BatchInitializer;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.logging.ConsoleAppLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.resource.FileReferenceResourceProvider;
import com.quatator.resource.FileResource;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceType;
import com.quatator.resource.XMLFileResource;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.utils.CommandLineArgument;
import com.quatator.utils.CommandLineParser;
import com.quatator.utils.CommandLineParsingException;

import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.util.PDFOperator;
import org.apache.pdfbox.util.PDFTextStripperByArea;

/**
 * Class to interactively test PDF layout XML files.
 */
public final class LayoutTester {

    /** Get a handle to the logger */
    private static final Logger LOGGER = LoggingManager.getLogger(LayoutTester.class.getPackage().getName());

    /**
     * Keys passed to getCommandLineArgument to fetch the matching COMMAND_LINE_ARG entry; all
     * twelve values are distinct.
     */
    private static final int PDF_ARG_KEY = 0;

    private static final int PDF_LAYOUT_ARG_KEY = 1;

    private static final int PDF_PAGE_NUM_ARG_KEY = 2;

    private static final int LAYOUT_PAGE_NUM_ARG_KEY = 3;

    private static final int HELP_ARG_KEY = 4;

    private static final int OUTPUT_FILE_ARG_KEY = 5;

    private static final int RECT_CONTROL_ARG_KEY = 6;

    private static final int EXTRACT_DATA_FILE_NAME_ARG_KEY = 7;

    private static final int EXTRACT_SCALE_NAME_ARG_KEY = 8;

    private static final int BATCH_DIR_ARG_KEY = 9;

    private static final int BATCH_LAYOUT_DIR_ARG_KEY = 10;

    private static final int BATCH_OUT_DIR_ARG_KEY = 11;

    /**
     * The third constructor argument is the default, with null meaning none. rect_control's
     * default is a LayoutControl constant name, because main turns the value into an enum with
     * Enum.valueOf. A pdf_page_num of "0" selects the all-pages branch in testLayout.
     */
    private static final CommandLineArgument[] COMMAND_LINE_ARG = {
            new CommandLineArgument("pdf", PDF_ARG_KEY, null),
            new CommandLineArgument("pdf_layout", PDF_LAYOUT_ARG_KEY, null),
            new CommandLineArgument("out", OUTPUT_FILE_ARG_KEY, "c:/temp/layout.pdf"),
            new CommandLineArgument("pdf_page_num", PDF_PAGE_NUM_ARG_KEY, "0"),
            new CommandLineArgument("layout_page_num", LAYOUT_PAGE_NUM_ARG_KEY, null),
            new CommandLineArgument("rect_control", RECT_CONTROL_ARG_KEY, TextRectangle.LayoutControl.on.name()),
            new CommandLineArgument("extract_data_file", EXTRACT_DATA_FILE_NAME_ARG_KEY, null),
            new CommandLineArgument("extract_scale", EXTRACT_SCALE_NAME_ARG_KEY, "0"),
            new CommandLineArgument("batch_pdf_dir", BATCH_DIR_ARG_KEY, null),
            new CommandLineArgument("batch_layout_dir", BATCH_LAYOUT_DIR_ARG_KEY, null),
            new CommandLineArgument("batch_out_dir", BATCH_OUT_DIR_ARG_KEY, null),
            new CommandLineArgument("h", HELP_ARG_KEY, null) 
    };

    /**
     * Private constructor for a utility class.
     */
    private LayoutTester() {

        super();
    }

    /**
     * Print the usage to the console.
     */
    private static void printUsage() {

        // The defaults described here mirror the third argument of each COMMAND_LINE_ARG entry.
        // The one exception is layout_page_num, whose fallback to pdf_page_num is applied in main
        // rather than by the parser.
        StringBuffer buff = new StringBuffer();
        buff.append("Usage: java ");
        buff.append(LayoutTester.class.getName());
        buff.append("\n-pdf pdf <PDF file path name>, no default, required");
        buff.append("\n-pdf_layout <PDF layout file path name>, no default, required");
        buff.append("\n-out <output file path name>, defaults to c:/temp/layout.pdf");
        buff
                .append("\n-pdf_page_num <page number of PDF file to test>, defaults to 0 if not specified which will render a test on all of the layouts for all the pages on the PDF");
        buff
                .append("\n-layout_page_num <page number of PDF layout file to test>, defaults to pdf_page-num if not specified");
        buff
                .append("\n-extract_data_file <output file name contained extracted data> no default, which averts data extraction totally");
        buff.append("\n-rect_control <on, off, only>, defaults to on if not specified");
        buff.append("\n-extract_scale <print all the cm transformation matrix on the page> defaults to 0");

        buff.append("\n-batch_pdf_dir <the diretcory with all the pdf templates>, no default");
        buff.append("\n-batch_layout_dir <the diretory with all pdf layout> no default");
        buff.append("\n-batch_out_dir <the diretory with batch output> no default");

        buff.append("\n-h prints this screen");
        ConsoleAppLogger.INFO.print(buff.toString());

    }

    /**
     * Entry point. See usage for command line arguments.
     * 
     * @param args
     *            command line arguments.
     */
    public static void main(String[] args) throws APException {
        // Parse command line arguments.

        CommandLineParser cmdLineParser = new CommandLineParser(COMMAND_LINE_ARG);
        // Parsing must happen before any getCommandLineArgument call, since every later lookup
        // reads the parsed values.
        cmdLineParser.parse(args);

        // If help was requested print the usage and stop.
        
        CommandLineArgument helpArg = cmdLineParser.getCommandLineArgument( HELP_ARG_KEY );
        
        // Help is checked before setup, so -h prints usage and exits even when file arguments are
        // also given.
        if ( helpArg.isPresent() ) {
            printUsage();
            
            return;
        }

        // All three maps are keyed by the PDF path. The loop below fetches the output and
        // extraction files with get, so a missing key and a null value both yield null.
        Map<String, String> pdfFiles = new  HashMap<String, String>();
        Map<String, String> outFiles = new  HashMap<String, String>();
        Map<String, String> extractOutFiles = new  HashMap<String, String>();

        setup( pdfFiles, outFiles, extractOutFiles, cmdLineParser );
        
        // if there's no input, we just want to run usage regardless of help flag existence
        if ( pdfFiles.size() == 0 ) {
            // The map stays empty when neither the three batch directories nor both single-mode
            // files were given. It also stays empty when the batch directory cannot be listed or
            // contains no PDF with a matching layout file.
            printUsage();
            
            return;
        }

        BatchInitializer batchInitializer = null;
        try {
            List<ResourceType> pdfResourceProvidersToLoad = new ArrayList<ResourceType>();
            pdfResourceProvidersToLoad.add(ResourceType.PDF);
            pdfResourceProvidersToLoad.add(ResourceType.PDF_LAYOUT);
            // Only the PDF and PDF_LAYOUT providers are loaded. runTest casts them by
            // ResourceType, so startup must finish before any file is processed.
            batchInitializer = new BatchInitializer(null, null, pdfResourceProvidersToLoad, null);
            batchInitializer.startup();

            // These stay strings here and are parsed per file inside the inner try. A non-numeric
            // value is therefore logged as a processing error for each file instead of ending the
            // run.
            String pdfPageNumber = cmdLineParser.getCommandLineArgument(PDF_PAGE_NUM_ARG_KEY).getValue();
            String layoutPageNumber = cmdLineParser.getCommandLineArgument(LAYOUT_PAGE_NUM_ARG_KEY).getValue();

            String extractScale = cmdLineParser.getCommandLineArgument(EXTRACT_SCALE_NAME_ARG_KEY).getValue();

            // An unknown rect_control name makes Enum.valueOf throw outside the per-file try,
            // which ends main after the finally block shuts down the initializer.
            TextRectangle.LayoutControl rectControl = Enum.valueOf(TextRectangle.LayoutControl.class, cmdLineParser.getCommandLineArgument(
                                                                                                           RECT_CONTROL_ARG_KEY)
                    .getValue());

            // Example: -pdf_page_num 3 without -layout_page_num tests layout page 3 against PDF
            // page 3.
            layoutPageNumber = layoutPageNumber != null ? layoutPageNumber : pdfPageNumber;

            for (Map.Entry<String, String> entry : pdfFiles.entrySet()) {
                String inputFile = entry.getKey();
                String layoutFile = entry.getValue();
                String outFile = outFiles.get( inputFile );
                
                String extractionDataFile = extractOutFiles.get( inputFile );
                
                LOGGER.info("Processing " + inputFile );
                // Catching per file lets a batch continue past a failing PDF; only the exception
                // message is logged.
                try {
                    runTest(inputFile, layoutFile, Integer.parseInt(pdfPageNumber), Integer.parseInt(layoutPageNumber),
                            outFile, rectControl, extractionDataFile, extractScale );
                } catch (Exception e) {
                    LOGGER.severe("Processing Error:" + inputFile + " " + e.getMessage() );
                }
            }

        } finally {
            // The initializer is null when its constructor threw, and then there is nothing to
            // shut down.
            if (batchInitializer != null) {
                batchInitializer.shutdown();
            }
            LOGGER.info("End LayoutTester");
        }

    }

    /**
     * Batch mode is used only when all three batch directory arguments are set; otherwise the
     * single pdf and pdf_layout arguments are used. Every map entry shares the PDF path as its
     * key.
     */
    private static void setup(Map<String, String> pdfFiles, Map<String, String> outFiles,
            Map<String, String> extractOutFiles, CommandLineParser cmdLineParser)
            throws CommandLineParsingException {
        
        CommandLineArgument batchPdfDirArg = cmdLineParser.getCommandLineArgument(BATCH_DIR_ARG_KEY);
        CommandLineArgument batchLayoutDirArg = cmdLineParser.getCommandLineArgument(BATCH_LAYOUT_DIR_ARG_KEY);
        CommandLineArgument batchOutDirArg = cmdLineParser.getCommandLineArgument(BATCH_OUT_DIR_ARG_KEY);
        String extractionDataFileName = cmdLineParser.getCommandLineArgument(
                                                                             EXTRACT_DATA_FILE_NAME_ARG_KEY)
                .getValue();
        
        //Batch Mode
        if ( batchPdfDirArg.getValue() != null && batchLayoutDirArg.getValue() != null  && batchOutDirArg.getValue() != null) {
            // listFiles returns null when the path is not a readable directory. Returning leaves
            // the maps empty, so main prints usage.
            File[] files = new File( batchPdfDirArg.getValue() ).listFiles();
            if (files == null) {
                return;
            }
            //get all the pdf files in the dir and use them for PDF if they have the matching XML layout
            for (File file : files) {
                if (file.isFile()) {
                    String pdfName = file.getName();
                    //Convert ACORD25.pdf to ACORD_25_LAYOUT.xml
                    String layoutName = pdfName.toUpperCase().replace("ACORD", "ACORD_");
                    // Uppercasing made the extension ".PDF" whatever its original case, so this
                    // replace always matches it. Example: acord25.pdf becomes ACORD25.PDF, then
                    // ACORD_25.PDF, then ACORD_25_LAYOUT.xml.
                    layoutName = layoutName.replace(".PDF", "_LAYOUT.xml");
                    File layoutFile = new File(batchLayoutDirArg.getValue()+"/"+layoutName);
                    if (layoutFile.exists()) {
                        pdfFiles.put(batchPdfDirArg.getValue()+"/"+pdfName, batchLayoutDirArg.getValue()+"/"+layoutName);
                        // Output reuses the original-case PDF name with a prefix; for example,
                        // ACORD25.pdf is written as layout_ACORD25.pdf in the batch output
                        // directory.
                        outFiles.put(batchPdfDirArg.getValue()+"/"+pdfName, batchOutDirArg.getValue()+"/layout_"+pdfName);
                        // This replace runs on the original-case name and matches only a lowercase
                        // ".pdf". For example, ACORD25.pdf yields extract_ACORD25.txt.
                        String extractOut = batchOutDirArg.getValue()+"/extract_"+pdfName.replace(".pdf", ".txt");
                        // In batch mode the extract_data_file value only switches extraction on.
                        // Its file name is ignored, and the per-PDF name built above is used
                        // instead.
                        if (extractionDataFileName!=null) {
                           
                            extractOutFiles.put(batchPdfDirArg.getValue()+"/"+pdfName,extractOut);
                        }
                    }   
                }
            }
        } else { //single mode
            CommandLineArgument pdfFileNameArg = cmdLineParser.getCommandLineArgument( PDF_ARG_KEY );
            CommandLineArgument pdfLayoutFileNameArg = cmdLineParser
                    .getCommandLineArgument(PDF_LAYOUT_ARG_KEY);            
            // Both files must be given. The extraction entry may be null, and testLayout treats a
            // null file name as no extraction.
            if (pdfFileNameArg.getValue() != null && pdfLayoutFileNameArg.getValue() != null) {
                pdfFiles.put(pdfFileNameArg.getValue(),pdfLayoutFileNameArg.getValue() );
                outFiles.put(pdfFileNameArg.getValue(), cmdLineParser.getCommandLineArgument( OUTPUT_FILE_ARG_KEY ).getValue());
                extractOutFiles.put(pdfFileNameArg.getValue(), extractionDataFileName);
            }       
        }
    }


    /**
     * Registers the PDF and its layout as resources and runs the layout test on them.
     * 
     * @param pdfFileName
     * @param pdfLayoutName
     * @param pdfPageNum
     * @param layoutPageNum
     * @param outputFileName
     * @param rectControl
     * @param extractionDataFileName
     * @param extractScale
     * @throws APException
     * @throws IOException
     */
    private static void runTest(String pdfFileName, String pdfLayoutName, int pdfPageNum, int layoutPageNum,
            String outputFileName, TextRectangle.LayoutControl rectControl, String extractionDataFileName,
            String extractScale ) throws APException, IOException {

        // Put the file resding as resources so the test code will use the same apis.
        // --------------------------------------------------------------------------

        FileResource pdfResource = new FileResource(pdfFileName);

        // Registering the file with the PDF provider lets testLayout address it by
        // pdfResource.getKey() instead of by its path.
        LOGGER.info("Injecting " + pdfResource.toString() + " into PDF resource provider repository");
        FileReferenceResourceProvider pdfResourceProvider;
        pdfResourceProvider = (FileReferenceResourceProvider)ResourceProvider.getResourceProvider(ResourceType.PDF);
        pdfResourceProvider.register(pdfResource);

        LayoutDefinitionManager pdfLayoutResourceProvider;
        pdfLayoutResourceProvider = (LayoutDefinitionManager)ResourceProvider
                .getResourceProvider(ResourceType.PDF_LAYOUT);

        XMLFileResource pdfLayoutResource = new XMLFileResource(pdfLayoutName);
        LOGGER.info("Injecting " + pdfLayoutResource.toString()
                + " into pdf layout definition resource provider repository");

        // LayoutDefinitionManager keys layouts by the name attribute of the XML root element, not
        // by the file name. That attribute is read back here because setLayoutPages is given the
        // layout name.
        pdfLayoutResourceProvider.register(pdfLayoutResource);
        String layoutName = pdfLayoutResourceProvider.getLayoutName(pdfLayoutResource);
        testLayout(pdfResource.getKey(), layoutName, pdfPageNum, layoutPageNum, outputFileName, rectControl, extractionDataFileName, extractScale);
    }

    /**
     * @param pdfFileName
     * @param pdfLayoutName
     * @param pdfPageNum
     * @param layoutPageNum
     * @param outputFileName
     * @param rectControl
     * @param extractionDataFileName
     * @param extractScale
     * @throws APException
     * @throws IOException
     */
    private static void testLayout(String pdfFileName, String pdfLayoutName, int pdfPageNum, int layoutPageNum,
            String outputFileName, TextRectangle.LayoutControl rectControl, String extractionDataFileName, String extractScale ) throws APException,
            IOException {

        // The extraction stream is opened before the try, and the finally below closes it, even
        // when a page fails.
        BasePDFDocument pdfDocument = new BasePDFDocument();
        pdfDocument.addPDFpageSet(pdfFileName);
        OutputStream extractDataStream = null;
        // Skipping the stream when no extraction file is named avoids creating an empty file.
        if (!BaseValidator.checkIsEmpty( extractionDataFileName ) ) { // we do not want I/O nor storage if we are not using this.
            extractDataStream = new BufferedOutputStream(new FileOutputStream(extractionDataFileName));
        }
        try {
        
        pdfDocument.setLayoutPages(pdfLayoutName);
        // A positive page number tests just that PDF page against the chosen layout page. Zero,
        // the default, or a negative number tests every page 1 through getNumberOfPages. Each of
        // those pages is paired with the layout page of the same number, and layoutPageNum is
        // ignored.
        if (pdfPageNum > 0) {
            pdfDocument.positionPdfOnPage(pdfPageNum);
            pdfDocument.positionLayoutOnPage(layoutPageNum);
            pdfDocument.printLayoutTest(rectControl);
            if (!BaseValidator.checkIsEmpty(extractionDataFileName)) {
                extractData(pdfDocument, extractDataStream);
            }
            // Any extract_scale other than the exact string "0", such as "1", turns on matrix
            // printing.
            if (!"0".equals(extractScale)) {
                printConversionMatrix(pdfFileName, pdfDocument.getPDFPage(), pdfPageNum);
            }

        } else {
            int pageCount = pdfDocument.getPDF().getNumberOfPages();
            for (int pageNumber = 1; pageNumber <= pageCount; pageNumber++)
                try {
                    pdfDocument.positionPdfOnPage(pageNumber);
                    pdfDocument.positionLayoutOnPage(pageNumber);
                    pdfDocument.printLayoutTest(rectControl);
                    if (!BaseValidator.checkIsEmpty(extractionDataFileName)) {
                        extractData(pdfDocument, extractDataStream);
                    }
                    if (!"0".equals(extractScale)) {
                        printConversionMatrix(pdfFileName, pdfDocument.getPDFPage(), pageNumber);
                    }

                } catch (Exception e) {
                    // Wrapping in APException stops the loop at the first failing page. The output
                    // file is then never written, and main logs the error for this PDF.
                    throw new APException(e);
                }
        }

        // The output is written only after every requested page has been printed without error.
        pdfDocument.writeOutputToFile(outputFileName);
        if (extractDataStream != null) {
            LOGGER.info("Wrote file: " + extractionDataFileName);          
        }
        LOGGER.info("Wrote file: " + outputFileName);
        } finally {
            // Closing the BufferedOutputStream flushes buffered extraction text, so the file holds
            // data only if this runs.
            if (extractDataStream != null) {
                extractDataStream.close();
            }
        }
    }

    /**
     * @param pdfDocument
     * @param extractDataStream
     * @throws IOException
     */
    private static void extractData(BasePDFDocument pdfDocument, OutputStream extractDataStream)
            throws IOException {

        // Runs one text strip per field of the current layout page and appends one line per field:
        // name, a space, then the trimmed text.
        PageLayout layout = pdfDocument.getCurrentLayoutPage();
        Iterator<FieldDefinition> fieldDefinitions = layout.getFieldDefinitions();
        PDPage page = pdfDocument.getPDFPage();

        // One region name is reused because each field gets a fresh stripper holding just that one
        // region.
        String regionName = "region";
        // A page without a media box produces no extraction lines, because its height is needed to
        // flip the y axis.
        if (page.getMediaBox() != null) {
            float pageHeight = page.getMediaBox().getHeight();
            while (fieldDefinitions.hasNext()) {
                FieldDefinition fieldDefinition = fieldDefinitions.next();
                Point[] points = fieldDefinition.getRectangle().getPoints();

                // points[0] and points[1] are opposite corners, and their differences give the
                // width and height.
                float width = (float)points[1].getX() - (float)points[0].getX();
                float height = (float)points[1].getY() - (float)points[0].getY();

                // The region's top edge is measured down from the top of the page, so the larger
                // corner y is subtracted from the page height. Example: on a page of height 792
                // with corners (100,650) and (300,700), the region is x 100, y 92, width 200,
                // height 50.
                float ypos = pageHeight - (float)points[1].getY();
                Rectangle2D region = new Rectangle2D.Float((float)points[0].getX(),ypos , width, height);

                PDFTextStripperByArea stripper = new PDFTextStripperByArea();
                stripper.addRegion( regionName, region );
                stripper.extractRegions( page );
                String text = stripper.getTextForRegion( regionName );

                // getBytes() uses the platform default charset. AppProperties.LINE_BREAK ends each
                // field's line.
                extractDataStream.write(fieldDefinition.getName().getBytes());
                extractDataStream.write(" ".getBytes());
                extractDataStream.write(text.trim().getBytes());
                extractDataStream.write(AppProperties.LINE_BREAK.getBytes());

            }
        }

    }

    /**
     * @param pdfFileName
     * @param page
     * @param pageNumber
     * @throws IOException
     */
    private static void printConversionMatrix(String pdfFileName, PDPage page, int pageNumber)
            throws IOException {

        // The content stream is parsed into a flat token list in which operands precede their
        // operator. A cm operator takes six numbers, so they sit at indices j-6 through j-1.
        PDFStreamParser parser = new PDFStreamParser(page.getContents().getStream());
        parser.parse();
        List<?> tokens = parser.getTokens();
        int size = tokens.size();
        for (int j = 0; j < size; j++) {
            Object token = tokens.get(j);
            if (token instanceof PDFOperator) {
                PDFOperator op = (PDFOperator)token;
                // Requiring j > 5 guarantees six earlier tokens. For example, at j = 6 the
                // operands are tokens 0 to 5, printed in the order a, b, c, d, e, f.
                if ("cm".equals(op.getOperation()) && j > 5) {
                    StringBuffer buff = new StringBuffer("***Transformation matrix (cm)(" + pdfFileName + ") Page "
                            + pageNumber + ":(");
                    buff.append(((COSNumber)tokens.get(j - 6)).floatValue()).append(", ");
                    buff.append(((COSNumber)tokens.get(j - 5)).floatValue()).append(", ");
                    buff.append(((COSNumber)tokens.get(j - 4)).floatValue()).append(", ");
                    buff.append(((COSNumber)tokens.get(j - 3)).floatValue()).append(", ");
                    buff.append(((COSNumber)tokens.get(j - 2)).floatValue()).append(", ");
                    buff.append(((COSNumber)tokens.get(j - 1)).floatValue()).append(")");
                    ConsoleAppLogger.INFO.print(buff.toString());
                }
            }
        }
    }

}
