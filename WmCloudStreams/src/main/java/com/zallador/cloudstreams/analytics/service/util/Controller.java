/*
 * Turns request parameters into an XML document. getXMLDocument has QueryParser build the SQL
 * queries and the columns wanted from each, runs them on one pooled connection, and passes the
 * copied rows to CreateXML. executeQueries copies every result set into plain string lists before
 * its JDBC objects are closed.
 */
package com.zallador.cloudstreams.analytics.service.util;

import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.app.b2b.server.JDBCConnectionManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

public class Controller 
{
	private final static CloudStreamsAnalyticsLoggingResources ANALYTICS_LOG_RES = 
		    new CloudStreamsAnalyticsLoggingResources(UtilityConstants.CLS_LOGGING_ANALYTICS);
	private final static WmJournalLogger ANALYTICS_LOGGER= ANALYTICS_LOG_RES.logger();
	public Document getXMLDocument(Map<String, String> requestParameterMap) throws Exception
	{
		Document doc = null;
		try
		{	
			//process the parameters from HTTP request
			Map<String, String> processParameters=Utility.processParameters(requestParameterMap);
			
			//get the query to be updated with parameters from HTTP request
			QueryParser queryParser=new QueryParser(processParameters);
			String[] queries=queryParser.getQuery(processParameters);
			// Must hold one entry per query, in the same order, because CreateXML pairs these
			// entries with the result sets by position.
			List<String[]> requiredColumns=queryParser.getRequiredColumns(processParameters);
			
			CreateXML createXML=new CreateXML();
			// Taken from the pool named by UtilityConstants.CLOUDSTREAMS and returned to it in the
			// finally block, even when a query or the XML build fails.
			Connection conn = JDBCConnectionManager.getConnection(UtilityConstants.CLOUDSTREAMS);
			try
			{
				//getting the Document object;
				doc=createXML.getDocument(executeQueries(conn , queries),requiredColumns);
			}
			finally
			{
				//release connection
				JDBCConnectionManager.releaseConnection(UtilityConstants.CLOUDSTREAMS, conn);
			}
		}
		catch(SQLException e)
		{
			// Only SQL errors are logged here before being rethrown; other exceptions pass
			// straight to getData, which logs them.
			ANALYTICS_LOGGER.error("0601.0002",e.getMessage());
			throw e;
		}
		
		//return the generated Document object to the calling method.
		return doc;
	}
	
	/**
	 * Returns one list per query, in query order. Each holds rows, and each row holds the column
	 * values as strings from the first column to the last. An empty queries array yields an empty
	 * list.
	 */
	public List<List<List<String>>> executeQueries(Connection connection, String[] queries) throws SQLException
	{
			Statement statement=null;
			ResultSet[] resultSets = new ResultSet[queries.length];
			List<List<List<String>>> resultSetArray= new ArrayList<List<List<String>>>();
			try
			{
				
					// All queries run before any row is read, each on its own Statement, so every
					// result set stays open until the copy loop.
					for(int i = 0; i < queries.length; i++)
					{
						statement =  connection.createStatement();
						
						resultSets[i] = statement.executeQuery(queries[i]);
					}
					// Copy values from each ResultSet into lists of rows
					for(ResultSet resultSet:resultSets)
					{
						ResultSetMetaData resultSetMetadata = resultSet.getMetaData();
						int columnCount = resultSetMetadata.getColumnCount();
						List<List<String>> row=new ArrayList<List<String>>();
						while(resultSet.next())
						{
							ArrayList<String> data = new ArrayList<String>();
							for(int j=1;j<columnCount+1;j++)
							{
								String columnName = resultSetMetadata.getColumnName(j);
								data.add(resultSet.getString(columnName));
							}
							row.add(data);	
						}
						resultSetArray.add(row);
					}
			}
			finally
			{
				// A slot is still null when an earlier query failed, so only executed result sets
				// are closed, each together with its own statement.
				for(ResultSet resultSet:resultSets)
				{
					if(resultSet != null)
					{
						Statement owner = resultSet.getStatement();
						resultSet.close();
						owner.close();
					}
				}
				if(statement!=null)
				{
					statement.close();
				}
							
			}	
		return resultSetArray;
	}


}
