/*
 * Reads a Solr search reply stream into text and records the HTTP status code and message. For a
 * 200 reply whose content type contains "json", it parses the body into a JSONObject and logs a
 * non-zero header status. init must run before the getters. getResponse returns the parsed JSON
 * only when the type was set to JSON, while getJsonResponse returns whatever was parsed, including
 * an error body from a non-200 reply.
 */
package com.quatator.account.search;

import com.quatator.account.search.ISolrSearchConstants.SolrResponseType;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SolrResponse {
    private static final Logger LOGGER = LoggingManager.getLogger( SolrResponse.class.getPackage().getName());

    private SolrResponseType resType;
    private int statuscode;
    private String messages;
    private JSONObject resJson;

    public void init( InputStream response, String contentType, int httpResCode, String resMsg ) throws APException {
        try{
            // The status and message are stored before the body is read, so they remain set even
            // when reading or parsing then fails.
            this.setStatuscode( httpResCode );
            this.setMessages( resMsg );
            String line;
            BufferedReader reader = new BufferedReader( new InputStreamReader( response, "UTF-8" ) );
            StringBuilder builder = new StringBuilder();
            line = reader.readLine();
            while( line != null ) {
                // Every line, the last included, ends with "\n" regardless of the original line
                // endings.
                builder.append( line ).append( "\n" );
                line = reader.readLine();
            }
            LOGGER.info( "Search result : " + builder.toString() );
            if( httpResCode == 200 ) {
                // This is a substring test, so a content type such as "application/json;
                // charset=UTF-8" also matches. A non-JSON 200 reply is marked XML and left
                // unparsed, and resJson stays null.
                if( contentType.contains( "json" ) ) {
                    this.resType = SolrResponseType.JSON;
                    JSONTokener tokener = new JSONTokener( builder.toString() );
                    resJson = new JSONObject( tokener );
                    // A missing "responseHeader" or "response" key throws JSONException, which is
                    // wrapped in APException below.
                    JSONObject resHeader = (JSONObject)resJson.get( "responseHeader" );
                    JSONObject resObj = (JSONObject)resJson.get( "response" );
                    int status = resHeader.getInt( "status" );
                    if( status != 0 ) {
                        LOGGER.severe( "Received error status code from solr : " + status );
                        LOGGER.severe( "Received error message  : " + resObj.getString( "msg" ) );
                    }
                } else {
                    this.resType = SolrResponseType.XML;
                }
            } else {
                // A non-200 body is parsed as JSON whatever its content type; a non-JSON body
                // raises JSONException. resType is not assigned on this path.
                JSONTokener tokener = new JSONTokener( builder.toString() );
                resJson = new JSONObject( tokener );
                LOGGER.severe( "Received error status code from solr : " + httpResCode );
                LOGGER.severe( "Received error status code from solr : " + resMsg );
                LOGGER.severe( builder.toString() );
            }
        } catch( IOException e ) {
            LOGGER.severe( "Error searching the account data "+e.getMessage() );
            throw new APException(e);
        } catch( JSONException e ) {
            LOGGER.severe( "Error searching the account data "+e.getMessage() );
            throw new APException(e);
        }
        
    }

    public JSONObject getJsonResponse() {
        return resJson;
    }
    public Object getResponse() {
        if( this.resType == SolrResponseType.JSON ) {
            return resJson;
        } else {
            return null;
        }
    }
    public void setStatuscode( int statuscode ) {
        this.statuscode = statuscode;
    }
    public int getStatuscode() {
        return statuscode;
    }
    public void setMessages( String messages ) {
        this.messages = messages;
    }
    public String getMessages() {
        return messages;
    }

}
