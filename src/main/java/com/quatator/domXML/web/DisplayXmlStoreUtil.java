/*
 * Command-line tool that reads one work item's stored XML document from the database by its
 * numeric id, then prints it to standard output and writes it to a file. main parses the arguments
 * and stops after printing usage if -h is given; otherwise it calls getArguments, init, get and
 * write in that order. Each step fills static fields that the next one reads: workItemId,
 * PROPERTIES and acordOut come from getArguments, and acord comes from get. A missing id, a failed
 * setup or an absent document ends the process through System.exit, while other failures are
 * rethrown from main as a RuntimeException.
 */
package com.quatator.domXML.web;

import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.utils.CommandLineArgument;
import com.quatator.utils.CommandLineParser;
import com.quatator.utils.CommandLineParsingException;
import com.quatator.webshared.IWebsharedConstants;
import com.quatator.xml.XMLOutputterFactory;

import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.output.XMLOutputter;

public class DisplayXmlStoreUtil
{
    /**
     * Created in get and closed in its finally block whatever the outcome, since write needs only
     * the document, not the connection.
     */
    private static APDOMDBManager dbMgr = null;
    
    /**
     * Parsed from -id; it keys the database lookup, names the default output file and appears in
     * messages.
     */
    private static int workItemId;

    /**
     * The initial value is also passed as the third argument of the -app_prop entry below, and
     * getArguments then replaces it with the parsed value.
     */
    private static String PROPERTIES = "c:\\jrun4\\servers\\tower3\\webapp\\WEB-INF\\aptower.properties";
    
    /**
     * Set in getArguments from -o, or built from workItemId when -o is absent.
     */
    private static String acordOut; // This gets defaulted
    
    private static Logger logger = LoggingManager.getLogger( DisplayXmlStoreUtil.class.getPackage().getName() );

    /**
     * These keys tie each CommandLineArgument below to the lookups in main and getArguments, so
     * each key must stay distinct.
     */
    private static final int WORK_ITEM_ID_KEY = 1;    
    private static final int OUTPUT_FILE_ARG_KEY = 2;
    private static final int HELP_ARG_KEY = 3;
    private static final int APP_PROP_FILE = 4;
    
    // Command line parameters
    private static final CommandLineArgument[] commandLineArgSetup = 
    {
        // Work item id
        new CommandLineArgument( "id", WORK_ITEM_ID_KEY, null ),
        
        // Output file name        
        new CommandLineArgument( "o", OUTPUT_FILE_ARG_KEY, null ),
        
        // Help
        new CommandLineArgument( "h", HELP_ARG_KEY, null ),
        
        // App Prop file name        
        new CommandLineArgument( "app_prop", APP_PROP_FILE, PROPERTIES ),
        
    };
    
    /**
     * When true, write echoes the document to standard output before saving the file; nothing
     * shown sets it to false.
     */
    private static boolean writeAcordToSystemOut = true;
    
    /**
     * The application properties.
     */
    private static AppProperties appProperties;
    
    /**
     * The AcordLite
     */
    private static Document acord;

    
    /**
     * prints screen describing usage of command
     * 
     */
    private static void printUsage() {

        System.out.println( "Usage: java " + DisplayXmlStoreUtil.class.getName() );
        System.out.println( "\t\t-id <work item id> no default, must be supplied" );
        System.out.println( "\t\t-o <output file name> defaults to 'c:\\projects\\ap_sdk\\acord_%workItemId%.xml'" );
        System.out.println( "\t\t-app_prop <full path name application property file>" );
        System.out.println( "\t\t-h prints this screen" );

    } // end printUsage

    public static void main(String[] args)
    {
        try
        {

            CommandLineParser cmdLineParser = new CommandLineParser( commandLineArgSetup );
            cmdLineParser.parse( args );

            // Check for presence of -h argument. If so, display usage and exit
            CommandLineArgument helpArg = cmdLineParser.getCommandLineArgument( HELP_ARG_KEY );
            // Help wins over every other argument: usage is printed and no database or file work
            // is done, even when -id is also given.
            if ( helpArg.isPresent() )
            {
                printUsage();
                return;
            }

            // Order matters: getArguments sets workItemId and PROPERTIES, init loads the
            // properties and sets up the DOM factory, get fills acord, and write needs acord.
            getArguments( cmdLineParser );

            init();

            get();

            write();

            return;
        }
        catch ( CommandLineParsingException cmdLineException )
        {
            // Parse errors are logged and rethrown unchecked, so the process ends with an uncaught
            // exception rather than a quiet exit.
            cmdLineException.printStackTrace();
            logger.severe( "A Command Line exception was thrown: " + cmdLineException.getMessage() );
            throw new RuntimeException( cmdLineException );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            throw new RuntimeException( e );
        }

    } // end main

    
    /**
     * Get the arguments from the command line.
     * @param cmdLineParser
     * @throws CommandLineParsingException
     * @throws Exception                     An APException
     */
    private static void getArguments( CommandLineParser cmdLineParser) 
        throws CommandLineParsingException, Exception
    {

        // Work item id
        String strWorkItemId = cmdLineParser.getCommandLineArgument( WORK_ITEM_ID_KEY ).getValue();
        // The id has no default, so its absence ends the process with status 1 after usage is
        // shown.
        if ( strWorkItemId == null )
        {
            System.err.println( "-id parameter is required. This is the work item id value." );
            printUsage();
            System.exit( 1 );
        }
        // A non-numeric id throws NumberFormatException here, which main catches and rethrows as a
        // RuntimeException.
        workItemId = Integer.parseInt( strWorkItemId );
        
        
        // App properties file
        PROPERTIES = cmdLineParser.getCommandLineArgument( APP_PROP_FILE ).getValue();
        // The file is loaded now and loaded again in init, just before the DOM factory starts.
        AppProperties.loadApplicationPropertiesFile( PROPERTIES );
        
        
        // Output file name                
        acordOut = cmdLineParser.getCommandLineArgument( OUTPUT_FILE_ARG_KEY).getValue();
        if (acordOut==null)
        {
            // For example, -id 42 without -o gives a file name ending in acord_42.xml.
            acordOut = "c:\\projects\\ap_sdk\\acord_" + workItemId + ".xml";
        }
            
    } // end getArguments

    
    /**
     * This writes the AcordLite to the file identified by 'acordOut'
     */
    private static void write()
    {
        // acord stays null when get caught an exception, including the no-record case, so the run
        // ends here with status 0.
        if (acord==null)
        {
            System.out.println( "No record found for: " + workItemId );
            System.exit(0);
        }
        
        System.out.println(); // Ensure we have a blank line above AcordLite xml
        
        try
        {
            XMLOutputter outputter = XMLOutputterFactory.create( "  ", true ); // Indentation: 2 spaces
            
            if (writeAcordToSystemOut)
            {
                System.out.println("The AcordLite xml follows...");
                System.out.println();
                outputter.output( acord, System.out );
                System.out.println( "END ACORDLITE" );
            }
            
        }
        catch ( IOException ioex )
        {
            // A failure while echoing to standard output is only reported; the file write below
            // still runs.
            System.out.println( "IOException: " + ioex.getMessage() );
            ioex.printStackTrace();
        }
        

        FileWriter writer = null;
        try
        {
            writer = new FileWriter( acordOut );
            
            XMLOutputter outputter = XMLOutputterFactory.create( "  ", true ); // Indentation: 2 spaces
            outputter.output( acord, writer );
            // The writer is closed here, before the success message; the finally block closes it
            // again when an exception skipped this line, and a second close of a FileWriter has no
            // effect.
            writer.close();
            
            System.out.println();
            System.out.println("Wrote this AcordLite to: " + acordOut );
            
        }
        catch ( IOException ioex )
        {
            // File errors are reported but not rethrown, so main still returns normally.
            System.out.println("Tried, but could not, write the AcordLite to file: " + ioex.getMessage());
        }
        finally
        {
            if ( writer != null )
            {
                try
                {
                    writer.close();
                }
                catch ( IOException closeEx )
                {
                    ;
                }
            }
        }
        
        
    } // end write
    
    /**
     * Initialize
     * 
     * @throws APException
     */
    private static void init() throws APException
    {

        try
        {
            // Read application properties
            AppProperties.loadApplicationPropertiesFile( PROPERTIES );

            // Any exception from loading or factory setup prints its message and exits with status
            // 1, so the declared APException never reaches the caller.
            APDOMFactory.init(); 

        }
        catch ( Exception e )
        {
            System.err.println( e.getMessage() );
            System.exit( 1 );
        }

    } // end init
    

    /**
     * Reads the work item's data from the database
     * 
     * @throws APException
     */
    private static void get() throws APException
    {
        
        try
        {
            // A fresh manager is created for each run and connects by JDBC, as the shared constant
            // selects.
            dbMgr = new APDOMDBManager(IWebsharedConstants.GET_CONNECTION_BY_JDBC);
            
            APDataCollection apData = dbMgr.get( workItemId );
            // A missing record is turned into an exception so the catch below reports it; acord
            // then stays null, and write handles that.
            if(apData==null) throw new APException("No database record found for work_item_id: " + workItemId );
            acord = apData.getDocument();
        }
        catch ( Exception ex )
        {
            // Errors are printed, not rethrown, so get returns normally and write decides what to
            // do with a null acord.
            System.out.println( ex.getMessage() );
        }
        finally
        {
            if (dbMgr!=null) 
            {
                try
                {
                    dbMgr.close();
                }
                catch ( APException apEx)
                {
                    ;
                }
            }
        }

    } // end get

    
    
}
