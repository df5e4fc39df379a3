package com.quatator.xarc.evaluate;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.xarc.dataconverter.DataConverter;
import com.quatator.xarc.rule.RuleException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Element;

/**
 * Operand that is based on its underlying SQL statements result.
 * 
 *
 */
public class SQLOperand extends Operand {
    
    private static final Logger LOGGER = LoggingManager.getLogger(SQLOperand.class.getPackage().getName());
    private static final String AGENCYPORTAL_DATASOURCE = "AgencyPortal";
    private static final String DB_TABLE_PREFIX = "db_table_prefix";  
    /** A variable reference of the SQL other than the table prefix, with the quotes around it if it has both. */
    private static final Pattern VARIABLE_REFERENCE = Pattern.compile("('?)\\$\\{(?!" + DB_TABLE_PREFIX + "\\})([^}]+)\\}\\1");
    
    protected String datasourcePrefix;

    protected String getExpression() {
        return expression;
    }

    protected void init(Element operandEl, String sourceXpath) throws RuleException {
        
        super.init(operandEl, sourceXpath);
        
        Element operandChild = operandEl.getChildren().get(0);
        if (operandChild != null) {
            datasourcePrefix = operandChild.getAttributeValue("dataSourcePrefix"); 
        }
        
    }

    @Override
    /**
     * For SQL operands, the normalized expression will be the SQL string evaluated against the data base.
     */
    protected String getNormalizedExpression(String nodeXpath, boolean shouldCastToString, ResultNode aggregateResult) throws RuleException {
        String sqlResult = processSQL(getExpression(), aggregateResult);
        final String root = aggregateResult.getApdata().getName();
        
        // If its casting or we have a converter
        if (shouldCastToString) {
            sqlResult = VariableReferenceOperand.quoteXpathLiteral(sqlResult);
        }
        
        // NOTE: Should never have a function and shouldCastToString set since
        // the function returns a string we should not wrap that in a '
        if (function != null) {            
            sqlResult = DataConverter.applyConverter(sqlResult, function, nodeXpath, root);
        }        
        
        return sqlResult;
    }
    
    /**
     * Process the Sql portion of the rule 
     * @param  sqlString      - The sql string e.g "select * from db_table_prefix_risks
     * @param  aggregateResult- used to substitute db_table_prefix variable values.
     * @return the result of the sql query, if more than one is returned they are comma delimited. 
     */
    protected String processSQL(String sqlString, ResultNode aggregateResult) throws RuleException {        
        DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
        String sqlResult = ""; // Return a delimited string with all the results!
        try {
            Connection conn = null;
            AppProperties globalProperties = AppProperties.getAppProperties();
            String propertyTablePrefixValue = "";

            if (datasourcePrefix == null || 
                datasourcePrefix.length() == 0 ||
                datasourcePrefix.equalsIgnoreCase(AGENCYPORTAL_DATASOURCE)) {
            	conn = dra.getConnection(false);
            	propertyTablePrefixValue = globalProperties.getStringProperty(DB_TABLE_PREFIX, "");
            } else {
            	conn = dra.getConnection(false, datasourcePrefix);
            	propertyTablePrefixValue = globalProperties.getStringProperty(datasourcePrefix+"."+DB_TABLE_PREFIX, "");
            }            
            
            aggregateResult.setVariableValue(DB_TABLE_PREFIX, "", propertyTablePrefixValue);

            if (conn == null) {
                throw new RuleException("Unable to get  connection for datasource prefix" + datasourcePrefix);
            }
            // Each reference to a rule variable (with the quotes around it) becomes a placeholder
            // bound to its value. The table prefix and application settings stay substituted as text.
            List<String> values = new ArrayList<String>();
            Matcher reference = VARIABLE_REFERENCE.matcher(sqlString);
            StringBuffer sqlToBind = new StringBuffer();
            while (reference.find()) {
                String variable = "${" + reference.group(2) + "}";
                String value = aggregateResult.substituteVariables(variable);
                boolean bound = !value.equals(AppProperties.checkForSubstitutions(variable, null));
                reference.appendReplacement(sqlToBind, bound ? "?" : Matcher.quoteReplacement(reference.group()));
                if (bound) {
                    values.add(value);
                }
            }
            reference.appendTail(sqlToBind);
            String sqlToExecute = aggregateResult.substituteVariables(sqlToBind.toString());
            LOGGER.info("Executing sql query " + sqlToExecute);
            
            PreparedStatement pstmt = dra.getPreparedStatement(sqlToExecute);
            for (int ix = 0; ix < values.size(); ix++) {
                pstmt.setString(ix + 1, values.get(ix));
            }
            ResultSet rs = dra.executeQuery(pstmt);        
            while (rs.next()) {
                ResultSetMetaData rsmd = rs.getMetaData();
                if (rsmd.getColumnCount() > 0) {
                    Object value = rs.getObject(1);
                    if (value == null) {
                        value = "";
                    }
                    if (sqlResult.length() > 0){
                        sqlResult = sqlResult + "," +value.toString();
                    } else {
                        sqlResult = value.toString();
                    }
                }
            }
        } catch(SQLException sqlException) {
            LOGGER.severe("Error executing sql query " + sqlString);
            throw new RuleException(sqlException);
        } catch(APException apException) {
            throw new RuleException(apException);
        } finally {
            dra.closeDatabaseResources(this);
        }
        return sqlResult;
    }
}
