/*
 * Holds one severity-map entry: an integer severity that getKey returns as the key, a message map
 * type, and a comment. The constructor checks the type against four allowed words before storing
 * it, so an entry with any other type is never created.
 */
package com.quatator.xarc.connector;

public class ArcSeverityMapEntry {
	
	private Integer severity;
	private String messageMapType;
	private String messageMapComment;

	protected ArcSeverityMapEntry(int severityIn, String messageMapTypeIn, String messageMapCommentIn){
		
		this.severity = Integer.valueOf(severityIn);
		
		// validate that the passed in messageMapType is one used by the apwebapp.
		this.validateMessageMapType( messageMapTypeIn );
		this.messageMapType = messageMapTypeIn;
		
		this.messageMapComment = messageMapCommentIn;
	}

	protected Integer getKey(){ return this.severity; }
	
	protected String getMessageMapType(){ return this.messageMapType; }
	protected String getMessageMapComment(){ return this.messageMapComment; }
	
	/**
	 * Matching is exact and case-sensitive, so "Error" is rejected; a null type throws
	 * NullPointerException from equals rather than IllegalArgumentException.
	 */
	private void validateMessageMapType(String in){
		if ( in.equals( "info" ) ){ return; }
		if ( in.equals( "warning" ) ){ return; }
		if ( in.equals( "error" ) ){ return; }
		if ( in.equals( "system" ) ){ return; }
		throw new IllegalArgumentException( "The messageMapType must be one of those listed in " +
				"apwebapp, in com.quatator.connector.IConnectorConstants" );
	}
}
