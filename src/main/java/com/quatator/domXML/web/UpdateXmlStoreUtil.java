/*
 * Command-line tool that loads one work item's stored XML data by id, applies a fixed element
 * change and saves it back to the database. It then shows the document on standard output and
 * writes it to a file. main runs getArguments, init, get, modify, updateDB and displayFile in that
 * order, passing state through static fields: workItemId and acordOut come from the arguments, and
 * apData and acord come from get. A single database manager spans get and updateDB: it stays open
 * after a successful read and is closed only after the write. Any read failure ends the process
 * with status 1 before modify runs.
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

public class UpdateXmlStoreUtil
{
    /**
     * Shared by get and updateDB: opened in get, kept open on success, and closed by updateDB
     * after persisting.
     */
    private static APDOMDBManager dbMgr = null;
    
    /**
     * Parsed from -id; it keys the read, names the default output file and appears in messages.
     */
    private static int workItemId;

    /**
     * The initial value doubles as the third argument for -app_prop below, and getArguments
     * overwrites it with the parsed value.
     */
    private static String PROPERTIES = "c:\\jrun4\\servers\\tower3\\webapp\\WEB-INF\\aptower.properties";
    
    private static String acordOut = null; // This gets defaulted
    
    /**
     * The logger is named after the package, which both utilities share.
     */
    private static Logger logger = LoggingManager.getLogger( DisplayXmlStoreUtil.class.getPackage().getName() );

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
     * When true, displayFile echoes the document to standard output before the file write; nothing
     * shown changes it.
     */
    private static boolean writeAcordToSystemOut = true;
    
    /**
     * The application properties.
     */
    private static AppProperties appProperties;
    
    /**
     * The Collection Object
     */
    private static APDataCollection apData; 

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
            // With -h, only usage is printed; nothing is read from or written to the database.
            if ( helpArg.isPresent() )
            {
                printUsage();
                return;
            }

            getArguments( cmdLineParser );

            init();

            get();

            // modify needs apData from get, and updateDB needs the still-open dbMgr, so these
            // calls must keep this order; displayFile runs only after a successful save, because
            // updateDB throws on failure.
            modify();
            
            updateDB();

            displayFile();

            return;
        }
        catch ( CommandLineParsingException cmdLineException )
        {
            cmdLineException.printStackTrace();
            logger.severe( "A Command Line exception was thrown: " + cmdLineException.getMessage() );
            // Parse errors are logged and rethrown unchecked, so the process ends with an uncaught
            // exception.
            throw new RuntimeException( cmdLineException );
        }
        catch ( Exception e )
        {
            // The RuntimeException from a failed updateDB also lands here and is wrapped once
            // more.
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
        // No default exists for the id, so its absence exits with status 1 after usage is shown.
        if ( strWorkItemId == null )
        {
            System.err.println( "-id parameter is required. This is the work item id value." );
            printUsage();
            System.exit( 1 );
            return;
        }
        // Non-numeric input throws NumberFormatException, which main rethrows as a
        // RuntimeException.
        workItemId = Integer.parseInt( strWorkItemId );
        
        
        // App properties file
        PROPERTIES = cmdLineParser.getCommandLineArgument( APP_PROP_FILE ).getValue();
        // The file is loaded here and again in init, just before the DOM factory starts.
        AppProperties.loadApplicationPropertiesFile( PROPERTIES );
        
        
        // Output file name                
        acordOut = cmdLineParser.getCommandLineArgument( OUTPUT_FILE_ARG_KEY).getValue();
        if (acordOut==null)
        {
            // For example, -id 42 without -o yields a file name ending in acord_42.xml.
            acordOut = "c:\\projects\\ap_sdk\\acord_" + workItemId + ".xml";
        }
            
    } // end getArguments

    /**
     * Effect a modification. This method must be hand tailored to the individual Acord document.
     */
    private static void modify()
    {
        // apData is non-null here, since get exits the process when no record is read; the change
        // stays in memory until updateDB persists it.
        apData.addElementText( "TransactionRequestDt", "05/25/2005" );
        
    } // end modify
    
    /**
     * Update the database with the modified data
     */
    private static void updateDB()
    {
        try
        {
            // This reuses the connection opened in get; the second argument is passed to persist
            // as given.
            dbMgr.persist( apData, "batch" );
            
        }
        catch (APException apex)
        {
            System.out.println( "DATABASE UPDATE FAILED" );
            System.out.println( apex.getMessage() );
            // The failure is printed and rethrown unchecked, so displayFile never runs and main
            // ends with an exception.
            throw new RuntimeException( "DATABASE UPDATE FAILED" );
        }
        finally
        {
            if (dbMgr!=null) 
            {
                try
                {
                    // The manager is closed on both success and failure; this is the only place a
                    // successfully opened dbMgr is released.
                    dbMgr.close();
                }
                catch ( APException apEx)
                {
                    ;
                }
            }
        }
        // Reached only when persist returned normally.
        System.out.println("Updated Database");
        
    } // end updateDB
    
    /**
     * This writes the AcordLite to the file identified by 'acordOut'
     */
    private static void displayFile()
    {
        // get exits with status 1 on any failure, so this branch runs only when getDocument
        // returned null.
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
            // An echo failure is only reported; the file write below still runs.
            System.out.println( "IOException: " + ioex.getMessage() );
            ioex.printStackTrace();
        }
        

        FileWriter writer = null;
        try
        {
            writer = new FileWriter( acordOut );
            
            XMLOutputter outputter = XMLOutputterFactory.create( "  ", true ); // Indentation: 2 spaces
            outputter.output( acord, writer );
            // The writer is closed before the success message; finally closes it again if an
            // exception skipped this line, and a repeated FileWriter close has no effect.
            writer.close();
            
            System.out.println();
            System.out.println("Wrote this AcordLite to: " + acordOut );
            
        }
        catch ( IOException ioex )
        {
            // File errors are printed but not rethrown, and by this point the database has already
            // been updated.
            System.out.println("Tried, but could not, write the AcordLite to file: " + ioex.getMessage());
        }
        finally
        {
            if (writer!=null)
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
        
        
    } // end displayFile
    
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
            // 1, so the declared APException never propagates.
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
            // The connection is chosen by the shared JDBC constant, and it must stay open past
            // this method for updateDB.
            dbMgr = new APDOMDBManager(IWebsharedConstants.GET_CONNECTION_BY_JDBC);
            
            apData = dbMgr.get( workItemId );
            // A missing record becomes an exception, so the catch below treats it like any other
            // read failure.
            if(apData==null) throw new APException("No database record found for work_item_id: " + workItemId );
            acord = apData.getDocument();
        }
        catch ( Exception ex )
        {
            System.out.println( ex.getMessage() );
            if (dbMgr!=null) 
            {
                try
                {
                    // Closed only on failure, since the process then exits and updateDB will not
                    // run.
                    dbMgr.close();
                }
                catch ( APException apEx)
                {
                    ;
                }
            }
            // Exiting here ensures modify and updateDB never see a null apData or a closed dbMgr.
            System.exit(1);
        }
        
        // dbMgr is not closed on success; it stays open for updateDB,
        // which closes it.
        
    } // end get

    
    
}
