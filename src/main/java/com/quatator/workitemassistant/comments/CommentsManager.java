/*
 * Stores and reads work item comments in one table, keeping each comment's text in a character LOB
 * column. The insert methods draw a new id, write the row with a placeholder text, then overwrite
 * that column with the decoded comment and commit. Reading runs in two passes: one query collects
 * row details for a work item, then one query per row fetches its text as UTF-8. Every method goes
 * through the single DatabaseResourceAgent given to the constructor, and the two id lookups return
 * 0 when no row matches.
 */
package com.quatator.workitemassistant.comments;

import com.quatator.api.workitemassistant.pojo.CommentEntry;
import com.quatator.database.DBCloseObjectMgr;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.DatabaseKey;
import com.quatator.database.IDCreator;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.IResourceBundle;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;
import com.quatator.utils.text.HtmlTransliterator;
import com.quatator.utils.text.StringUtilities;
import com.quatator.workitemassistant.WorkItemAssistant;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes work item assistant comments.
 */
public class CommentsManager
{
	/**
	 * Key in the work item assistant bundle for the localized message used whenever a database or
	 * stream error is wrapped in an APException.
	 */
	private static final String      ERROR_RESOURCE = "workitemAssistant.retrieve.error";
	/**
	 * Eight placeholders in column order; comment_text gets only a placeholder string, since the
	 * real text is written afterwards through updateLOB.
	 */
	private static final String		 INSERT_COMMENT_STATEMENT							= DatabaseAgent.databaseNormalizeSQLStatement(
		"INSERT INTO ${db_table_prefix}work_item_assistant_comments (wi_assistant_id, work_item_id, page_id, comment_text, section_id, entered_by, entered_by_name, creation_time)"
	+" VALUES( ?, ?, ?, ?, ?, ?, ?, ?)");
	/**
	 * Parameters are work item, section, page, in that order; getWorkItemAssistants binds index 2
	 * to the section and 3 to the page to match. Neither select reads comment_text, which is
	 * fetched per row later.
	 */
	private static final String		SELECT_FILTERED_WORK_ITEM_ASSISTANT_COMMENTS_STATEMENT = DatabaseAgent.databaseNormalizeSQLStatement(
		"SELECT  wi_assistant_id, page_id,entered_by, creation_time, entered_by_name, section_id "
	+ "FROM ${db_table_prefix}work_item_assistant_comments "
	+ "WHERE work_item_id  = ? and section_id = ? and page_id = ?  "
	+ "ORDER BY wi_assistant_id");
	private static final String		SELECT_WORK_ITEM_ASSISTANT_COMMENTS_STATEMENT						= DatabaseAgent.databaseNormalizeSQLStatement(
		"SELECT  wi_assistant_id, page_id, entered_by, creation_time, entered_by_name, section_id "
	+ "FROM ${db_table_prefix}work_item_assistant_comments "
	+ "WHERE work_item_id  = ? "
	+ "ORDER BY wi_assistant_id");
	/**
	 * Descending order puts the highest id for the work item in the first row.
	 */
	private static final String		SELECT_WORK_ITEM_ASSISTANT_ID_STATEMENT						= DatabaseAgent.databaseNormalizeSQLStatement(
		"SELECT  wi_assistant_id "
		+ "FROM ${db_table_prefix}work_item_assistant_comments "
		+ "WHERE work_item_id  = ? "
		+ "ORDER BY wi_assistant_id desc");
	private static final String		SELECT_STATEMENT_COMMENT_TEXT					= DatabaseAgent.databaseNormalizeSQLStatement(
		"select comment_text from ${db_table_prefix}work_item_assistant_comments "
		+" where wi_assistant_id=?");
	private static final String		SELECT_STATEMENT_COMMENT_WORKITEM_ID	= DatabaseAgent.databaseNormalizeSQLStatement(	
		"select work_item_id from ${db_table_prefix}work_item_assistant_comments "
		+" where wi_assistant_id=?");
	private static final String		DELETE_COMMENT_STATEMENT	= DatabaseAgent.databaseNormalizeSQLStatement(
		"delete from ${db_table_prefix}work_item_assistant_comments "
		+" where wi_assistant_id=?");
	/**
	 * Key column name paired with the new id in DatabaseKey so updateLOB can find the row just
	 * inserted.
	 */
	private final static String COMMENT_ID = "wi_assistant_id";
	

	/**
	 * Supplies the connection, prepared statements, query execution and commit for every method;
	 * it is held for the manager's whole lifetime.
	 */
	private final DatabaseResourceAgent dbRa;


	/**
	 * Constructor.
	 * @param dra the DatabaseResourceAgent
	 */
	public CommentsManager(DatabaseResourceAgent dra)
	{
		this.dbRa = dra;
	}

	/**
	 * Retrieves the comments of a work item, optionally filtered by page and section.
	 * @param workItemId the workItemId
	 * @param pageId the PageId
	 * @param transactionName the transaction name
	 * @param sectionId the sectionId
	 * @return a List of work item assistants
	 * @throws APException exception
	 */
	public List<CommentEntry> getWorkItemAssistants(final int workItemId, final String pageId, final String transactionName, final String sectionId) throws APException
	{
		final List<CommentEntry> workItemAssistants = new ArrayList<CommentEntry>();
		// A null pageId picks the unfiltered query, and sectionId is then ignored; sectionId is
		// bound only when pageId is non-null.
		final String query = (pageId == null) ? SELECT_WORK_ITEM_ASSISTANT_COMMENTS_STATEMENT : SELECT_FILTERED_WORK_ITEM_ASSISTANT_COMMENTS_STATEMENT;
		
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try
		{	
			dbRa.getConnection(true);
			pstmt = dbRa.getPreparedStatement(query);
			pstmt.setInt(1, workItemId);
			if (pageId != null)
			{
				pstmt.setString(2, sectionId);
				pstmt.setString(3, pageId);
			}
			rs = dbRa.executeQuery(pstmt);

			while (rs.next())
			{
				final CommentEntry entry = new CommentEntry();
				// The numeric id is kept as a string on the entry; getComments parses it back to
				// run the text lookup.
				entry.setId(Integer.toString(rs.getInt(1)));
				entry.setWorkItemId(workItemId);
				entry.setPageId(rs.getString(2));
				entry.setEnteredBy(rs.getString(3));
				final Timestamp createdTime = rs.getTimestamp(4);
				// The creation time from column 4 is turned into a localized date-time string, not
				// kept as a timestamp.
				entry.setTimestamp(new APDate(createdTime).getLocalizedDateTime());
				entry.setEnteredByName(rs.getString(5));
				entry.setSectionId(rs.getString(6));

				workItemAssistants.add(entry);
			}
		}
		catch (final SQLException ex)
		{
			ExceptionLogger.log(ex, this.getClass(), "getWorkItemAssistants");
			throw APException.create(ex);
		}
		finally
		{
			// The row-details result set is closed here, before any of the per-comment text
			// queries run.
			DBCloseObjectMgr.closeResultSet(rs);
		}
		// One extra query runs per entry, so an empty list costs none. If any text lookup fails,
		// the exception propagates and the partly filled list is never returned.
		getComments(workItemAssistants);
		return workItemAssistants;
	}
	
	/**
	 * Fills each entry's text in place; an entry whose id finds no row keeps its text unset.
	 */
	private void getComments(List<CommentEntry> comments) throws APException
	{
		for (final CommentEntry comment : comments)
		{
			ResultSet rs = null;
			 PreparedStatement pstmt = null;
			try
			{
				pstmt = dbRa.getPreparedStatement(SELECT_STATEMENT_COMMENT_TEXT);
				// The id round-trips through a string, for example "42" is parsed to 42 and bound
				// as a long.
				pstmt.setLong(1, Integer.parseInt(comment.getId()));
				rs = pstmt.executeQuery();
				if (rs.next())
				{
					fillComment(rs, comment);
				}
			}
			catch (SQLException | IOException ex)
			{
				ExceptionLogger.log(ex, this.getClass(), "getComments");
				IResourceBundle rb = ResourceBundleManager.get().getHTMLEncodedResourceBundle(ILocaleConstants.WORKITEM_ASSISTANT_BUNDLE);
				// The first failing entry stops the loop; entries after it get no text.
				throw new APException(rb.getString(ERROR_RESOURCE), ex);
			}
			finally
			{	
				DBCloseObjectMgr.closeResultSet(rs);
			}
		}
	}
	
	/**
	 * Reads column 1 of the current row as a character LOB and decodes it into the entry.
	 */
	private void fillComment(ResultSet rs, CommentEntry comment) throws SQLException, IOException
	{
		InputStream inputStream = null;
		try
		{
			inputStream = DatabaseAgent.getDatabaseInstance().getLOB(rs, 1, DatabaseAgent.LOB_CHARACTER);
			// The LOB bytes are decoded as UTF-8 and kept whole, so multi-line comments keep their breaks.
			comment.setComment(DatabaseAgent.streamToString(inputStream, "UTF-8"));
		}
		finally
		{
			// The stream is closed even when decoding throws.
			if (inputStream != null)
			{
				inputStream.close();
			}
		}
	}
	
	/**
	 * Inserts a new comment in the database
	 * 
	 * @param wiAssistant
	 *            WorkItemAssistant
	 * @throws APException 
	 */
	public void insertComment(final WorkItemAssistant wiAssistant) throws APException
	{
		// When StringUtilities.isEmpty judges the comment empty, nothing happens: no id is drawn,
		// no row is written and nothing is committed.
		if(!StringUtilities.isEmpty(wiAssistant.getComment()))
		{
			InputStream lobStream = null;
			try
			{
				// The id comes from the "WIAssistantComments" counter and is stored on wiAssistant
				// before the insert runs, so the caller holds it even if a later step throws.
				final IDCreator idCreator = new IDCreator(dbRa.getConnection(false));
				final Id id = new Id(Integer.valueOf(idCreator.createId("WIAssistantComments").intValue()));
				wiAssistant.setWorkItemAssistantId(id);
				final PreparedStatement pstmt = dbRa.getPreparedStatement(INSERT_COMMENT_STATEMENT);
				pstmt.setInt(1, id.intValue());
				pstmt.setInt(2, wiAssistant.getWorkItemId());
				pstmt.setString(3, wiAssistant.getPageId());
				// placeholder; the real text is written as a LOB below
				pstmt.setString(4, "empty");
				pstmt.setString(5, wiAssistant.getSectionId());
				pstmt.setString(6, wiAssistant.getEnteredBy());
				pstmt.setString(7, wiAssistant.getEnteredByName());
				// Creation time is the current time when the row is written.
				pstmt.setTimestamp(8,new Timestamp(new APDate().getSQLDate().getTime()));
				dbRa.executeUpdate(pstmt);
	
				final DatabaseKey commentsKey = new DatabaseKey(id, COMMENT_ID);
				// The comment is decoded from HTML entities before storing; reading it back
				// returns the decoded text unchanged.
				lobStream = DatabaseAgent.stringToInputStream(HtmlTransliterator.decode(wiAssistant.getComment()));
				DatabaseAgent.getDatabaseInstance().updateLOB(dbRa.getConnection(false), "work_item_assistant_comments", "comment_text", commentsKey, lobStream, DatabaseAgent.LOB_NATIONAL_CHARACTER, null);
				// Commit runs only after both the insert and the LOB write succeed; any exception
				// before it skips the commit.
				dbRa.commit(this);
			}
			catch (SQLException |IOException e)
			{
				ExceptionLogger.log(e, this.getClass(), "insertComment");
				IResourceBundle rb = ResourceBundleManager.get().getHTMLEncodedResourceBundle(ILocaleConstants.WORKITEM_ASSISTANT_BUNDLE);
				throw new APException(rb.getString(ERROR_RESOURCE), e);
			}
			finally
			{
				// A failure to close the stream is only logged, so a finished insert is not
				// reported as failed.
				if (lobStream != null)
				{
					try
					{
						lobStream.close();
					}
					catch (IOException e)
					{
						ExceptionLogger.log(e, this.getClass(), "insertComment");
					}
				}
			}
		}
	}
	
	/**
	 * Adds a new comment entry in the database
	 * @param comment the comment entry
	 * @throws APException exception
	 */
	public void addComment(final CommentEntry comment) throws APException
	{
		// Same sequence as insertComment, but the new id is not written back onto the
		// CommentEntry.
		if(!StringUtilities.isEmpty(comment.getComment()))
		{
			InputStream lobStream = null;
			try
			{
				final IDCreator idCreator = new IDCreator(dbRa.getConnection(false));
				final Id id = new Id(Integer.valueOf(idCreator.createId("WIAssistantComments").intValue()));
				final PreparedStatement pstmt = dbRa.getPreparedStatement(INSERT_COMMENT_STATEMENT);
				pstmt.setInt(1, id.intValue());
				pstmt.setInt(2, comment.getWorkItemId());
				pstmt.setString(3, comment.getPageId());
				pstmt.setString(4, "empty");
				pstmt.setString(5, comment.getSectionId());
				pstmt.setString(6, comment.getEnteredBy());
				pstmt.setString(7, comment.getEnteredByName());
				pstmt.setTimestamp(8,new Timestamp(new APDate().getSQLDate().getTime()));
				dbRa.executeUpdate(pstmt);
	
				final DatabaseKey commentsKey = new DatabaseKey(id, COMMENT_ID);
				lobStream = DatabaseAgent.stringToInputStream(HtmlTransliterator.decode(comment.getComment()));
				DatabaseAgent.getDatabaseInstance().updateLOB(dbRa.getConnection(false), "work_item_assistant_comments", "comment_text", commentsKey, lobStream, DatabaseAgent.LOB_NATIONAL_CHARACTER, null);
				dbRa.commit(this);
			}
			catch (SQLException |IOException e)
			{
				ExceptionLogger.log(e, this.getClass(), "addComment");
				IResourceBundle rb = ResourceBundleManager.get().getHTMLEncodedResourceBundle(ILocaleConstants.WORKITEM_ASSISTANT_BUNDLE);
				throw new APException(rb.getString(ERROR_RESOURCE), e);
			}
			finally
			{
				if (lobStream != null)
				{
					try
					{
						lobStream.close();
						
					}
					catch (IOException e)
					{
						ExceptionLogger.log(e, this.getClass(), "addComment");
					}
				}
			}
		}
	}
	
	/**
	 * Deletes a comment.
	 * @param id the comment id
	 * @throws SQLException on database errors
	 */
	
	public void deleteComment(final int id) throws SQLException
	{
		// No commit is issued here, unlike the insert methods, and SQL errors reach the caller
		// unwrapped. An id with no row deletes nothing and raises no error.
		final PreparedStatement pstmt = dbRa.getPreparedStatement(DELETE_COMMENT_STATEMENT);
		pstmt.setInt(1, id);
		dbRa.executeUpdate(pstmt);
	}
	
	/**
	 * Looks up the work item a comment belongs to.
	 * @param commentId the comment id
	 * @return the work item id, or 0 if not found
	 * @throws SQLException on database errors
	 */
	public int getWorkItemId(final int commentId) throws SQLException
	{
		// The int id is bound with setLong.
		final PreparedStatement pstmt = dbRa.getPreparedStatement(SELECT_STATEMENT_COMMENT_WORKITEM_ID);
		pstmt.setLong(1, commentId);
		ResultSet rs = null;
		int workItemId = 0;
		try
		{
			rs = pstmt.executeQuery();
			// Only the first matching row is read; with no match the method returns 0.
			if (rs.next())
			{
				workItemId = rs.getInt(1);
			}
		}
		finally
		{
			DBCloseObjectMgr.closeResultSet(rs);
		}
		return workItemId;
		
	}
	
	/**
	 * Returns the highest comment id of a work item.
	 * @param workItemId the work item id
	 * @return the comment id, or 0 if none exists
	 * @throws SQLException on database errors
	 */
	public int getWorkItemAssistantId(final int workItemId) throws SQLException
	{
		final PreparedStatement pstmt = dbRa.getPreparedStatement(SELECT_WORK_ITEM_ASSISTANT_ID_STATEMENT);
		pstmt.setLong(1, workItemId);
		int workItemAssistantId = 0;
		ResultSet rs = null;
		try
		{
			rs = pstmt.executeQuery();
			// Thanks to the descending order the first row holds the highest id, so ids 5, 9 and
			// 12 yield 12; with no comments the result stays 0.
			if (rs.next())
			{
				workItemAssistantId = rs.getInt(1);
			}
		}
		finally
		{
			DBCloseObjectMgr.closeResultSet(rs);
		}
		return workItemAssistantId;
	}
}
