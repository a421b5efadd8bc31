/*
 * Reads audit rows back from the database table behind a pooled JDBC audit destination and turns
 * them into IData entries for display. The constructor resolves the connection pool from the
 * formatter's JDBC URI. read builds a select over the configured table with optional timestamp
 * bounds and copies each configured field column, plus the timestamp and server columns, into one
 * IData per row. readField fetches one column of one row in full, taking the same parameters that
 * read writes into its blob links. Both queries borrow a pooled connection and return it in a
 * finally block, and any failure is logged and rethrown as a PgMenException.
 */
package com.zallador.pg.pgmen.events.audit.reader;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.audit.BaseAuditFormatter;
import com.webmethods.sc.auditing.api.IWmAuditFieldType;
import com.webmethods.sc.auditing.api.IWmAuditRecordType;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCConnPool;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class AuditJdbcReader extends AuditReader {
    /**
     * Pool alias taken from the URI and the pool it names; both are set once in the constructor,
     * which fails rather than leave the pool null.
     */
    private String              _funcAlias = null;
    private IJDBCConnPool 	    _connPool = null;

    /**
     * Fixed columns read from every audit table besides the configured field columns; the primary
     * key value is what blob links use to identify their row.
     */
    protected static final String PK_COLUMN = "MSGID";
    protected static final String AUDIT_TS_COLUMN = "audittimestamp";
    protected static final String INSERT_TS_COLUMN = "inserttimestamp";
    protected static final String SERVERID_COLUMN = "serverid";

    /**
     * Renders range bounds for the JDBC timestamp escape in createSql, to millisecond precision.
     */
    protected SimpleDateFormat ISO_DT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Example: a URI a/b/Alias gives the alias Alias. A null URI, one without a slash, or one
     * whose only slash is the first character fails with 0205.0508. An alias with no registered
     * pool fails with 0205.0507.
     */
    AuditJdbcReader(BaseAuditFormatter formatter) throws Exception {
        super(formatter);

        // the connection pool alias is the last path segment of the JDBC URI
        String jdbcURI = formatter.getJdbcUri();
        int pos = 0;
        if (jdbcURI != null) {
            pos = jdbcURI.lastIndexOf('/');
        }
        if ( pos > 0 ) {
            _funcAlias = jdbcURI.substring(pos + 1);
            _connPool = JDBCConnectionManager.getConnPool(_funcAlias);
            if ( _connPool == null ) {
                LOG_RES.logger().error("0205.0507", new Object[] {_funcAlias});
                throw new PgMenException("0205.0507", new Object[] {_funcAlias}, CLASS_LOADER);
            }
        } else {
            LOG_RES.logger().error("0205.0508", new Object[] {jdbcURI});
            throw new PgMenException("0205.0508", new Object[] {jdbcURI}, CLASS_LOADER);
        }
    }

    /**
     * A numEntries of zero or less leaves the row count unlimited; otherwise the driver stops
     * after that many rows, which with the ordering gives the oldest entries in the range or, with
     * reverse, the newest.
     */
    @Override
    List<IData> read(int numEntries, boolean reverse, Date startDate, Date endDate) throws PgMenException {
        List<IData> results = new ArrayList<IData>();
        Connection  conn = null;
        ResultSet   rs = null;
        Statement   stmt = null;
        IDataCursor edc = null;

        try {
            IWmAuditFieldType[] fields = _auditConfig.getAuditRecordType().getFieldTypes();
            String sql = createSql(_auditConfig.getAuditRecordType(), startDate, endDate, reverse);
            conn = _connPool.getConnection();
            stmt = conn.createStatement();
            if ( numEntries > 0 ) {
                stmt.setMaxRows(numEntries);
            }
            Object objVal = null;
            String strVal = null;
            String fieldName = null;
            String pkValue = null;
            boolean gotResults = stmt.execute(sql);

            if (gotResults) {
                rs = stmt.getResultSet();

                // Each row becomes a fresh IData keyed by column name.
                while (rs.next()) {
                    IData entry = IDataFactory.create();
                    edc = entry.getCursor();

                    // Read before the field loop because every blob link in this row embeds it as
                    // rowid.
                    pkValue = rs.getString(PK_COLUMN);
                    for (IWmAuditFieldType field : fields) {

                        fieldName = field.getColumnName();
                        if ( Types.BLOB == field.getJdbcType()) {
                            // blobs are shown as a size link to the field viewer instead of their content
                            long bLen = 0;
                            String blobSz = null;
                            objVal = rs.getObject(fieldName);

                            if ( objVal instanceof Blob ) {
                                Blob blob = (Blob)objVal;
                                bLen = blob.length();
                            } else if ( objVal instanceof byte[] ) {
                                bLen = ((byte[])objVal).length;
                            }

                            // Sizes are truncated by integer division, with 1024000 as the
                            // megabyte step: 2,048,000 bytes shows as 2 Mb, 5,000 as 4 Kb and 900
                            // as 900 Bytes. A zero length or a value that is neither Blob nor byte
                            // array gives an empty string with no link.
                            if (bLen > 0) {
                                if ( bLen > 1024000L ) {
                                    blobSz = (bLen / 1024000L) + " Mb";
                                } else if (bLen > 1024L) {
                                    blobSz = (bLen / 1024L) + " Kb";
                                } else {
                                    blobSz = bLen + " Bytes";
                                }
                                // The link carries the key column, row key, column name, JDBC type
                                // and charset, matching readField's parameters.
                                strVal = "<a href=\"/WmMediator/auditField.dsp?pkname=" + PK_COLUMN + "&rowid=" +
                                        pkValue + "&colname=" + fieldName + "&jdbctype=" + field.getJdbcType() + "&charset=UTF-8\">" +
                                        blobSz + "</a>";
                            } else {
                                strVal = "";
                            }
                        } else {
                            objVal = rs.getObject(fieldName);
                            // A null non-blob value becomes an empty string, so the key is still
                            // present in the entry.
                            if ( objVal == null ) {
                                strVal = "";
                            } else {
                                strVal = objVal.toString();
                            }
                        }

                        IDataUtil.put(edc, fieldName, strVal);
                    }

                    // The timestamps and server id are stored under the display keys defined in
                    // AuditReader, not under their column names.
                    objVal = rs.getObject(AUDIT_TS_COLUMN);
                    IDataUtil.put(edc, AUDIT_TS_FIELD, objVal.toString());
                    objVal = rs.getObject(INSERT_TS_COLUMN);
                    IDataUtil.put(edc, INSERT_TS_FIELD, objVal.toString());
                    strVal = (String)rs.getObject(SERVERID_COLUMN);
                    IDataUtil.put(edc, SERVERID_FIELD, strVal);
                    results.add(entry);
                    // The cursor is destroyed per row; nulling it keeps the finally block from
                    // destroying it a second time.
                    edc.destroy();
                    edc = null;
                }
            }
        } catch (Throwable t) {
            // Any failure, including SQL errors and unchecked exceptions, is logged and rethrown
            // as 0205.0509 with the original as cause; rows gathered so far are discarded.
            LOG_RES.logger().error("0205.0509", new Object[] {t.getMessage()}, t);
            throw new PgMenException("0205.0509", new Object[] {t.getMessage()}, t, BUNDLE_NAME, CLASS_LOADER);
        } finally {
            try {
                if ( rs != null ) {
                    rs.close();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            try {
                if ( stmt != null ) {
                    stmt.close();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            try {
                if ( conn != null ) {
                    _connPool.releaseConnection(conn);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

            if ( edc != null ) {
                edc.destroy();
            }
        }
        return results;
    }

    /**
     * Column and key names pass through knownColumn, so only the record's field columns or the
     * four fixed columns can reach the SQL text, while the row key is bound as a parameter. If no
     * row matches, the returned IData is empty.
     */
    @Override
    IData readField(String pkName, String rowId, String colName, int jdbcType, String charset) throws PgMenException {
        IData               entry = IDataFactory.create();
        Connection          conn = null;
        PreparedStatement   stmt = null;
        ResultSet           rs = null;
        InputStream         isBlob = null;

        IDataCursor         edc = null;

        try {
            String tableName = _auditConfig.getTableOrFilename();
            String sql = "select " + knownColumn(colName) + " from " + tableName + " where " + knownColumn(pkName) + "=?";
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, rowId);

            Object objVal = null;
            String strVal = null;
            // An absent or empty charset defaults to UTF-8 for decoding blob bytes.
            if ( charset == null || charset.length()==0 ) {
                charset = "UTF-8";
            }
            boolean gotResults = stmt.execute();

            if (gotResults) {
                rs = stmt.getResultSet();

                if ( rs.next() ) {
                    edc = entry.getCursor();
                    objVal = rs.getObject(colName);
                    // A Blob is decoded with the charset line by line, so line terminators are
                    // dropped from the result, whereas a byte array is decoded whole; any non-blob
                    // value is cast to String.
                    if ( Types.BLOB == jdbcType) {
                        if ( objVal instanceof Blob ) {
                            BufferedReader br = null;
                            try {
                                StringBuilder sb = new StringBuilder();
                                Blob blob = (Blob) objVal;
                                isBlob = blob.getBinaryStream();
                                br = new BufferedReader(new InputStreamReader(isBlob, charset));
                                String line = null;

                                do {
                                    line = br.readLine();
                                    if ( line != null ) {
                                        sb.append(line);
                                    }
                                } while (line != null);

                                strVal = sb.toString();
                            } finally {
                                // The raw stream and its reader are both closed even when decoding
                                // fails.
                                if ( isBlob != null ) {
                                    isBlob.close();
                                }
                                if ( br != null ) {
                                    br.close();
                                }
                            }
                        } else if ( objVal instanceof byte[] ) {
                            strVal = new String((byte[])objVal, charset);
                        }
                    } else {
                        strVal = (String) objVal;
                    }

                    IDataUtil.put(edc, colName, strVal);
                }
            }
        } catch (Throwable t) {
            LOG_RES.logger().error("0205.0509", new Object[] {t.getMessage()}, t);
            throw new PgMenException("0205.0509", new Object[] {t.getMessage()}, t, BUNDLE_NAME, CLASS_LOADER);
        } finally {
            try {
                if ( rs != null ) {
                    rs.close();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            try {
                if ( stmt != null ) {
                    stmt.close();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            try {
                if ( conn != null ) {
                    _connPool.releaseConnection(conn);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

            if ( edc != null ) {
                edc.destroy();
            }
        }

        return entry;
    }

    /**
     * Nothing to release, because each query returns its own connection to the pool.
     */
    @Override
    void close() {
    }

    /**
     * Matches the name case-insensitively against the configured field columns plus the four fixed
     * columns and returns the stored spelling, so msgid yields MSGID. Any other name throws
     * IllegalArgumentException, which readField turns into 0205.0509.
     */
    private String knownColumn(String name) throws Exception {
        List<String> columns = new ArrayList<String>();
        for (IWmAuditFieldType field : _auditConfig.getAuditRecordType().getFieldTypes()) {
            columns.add(field.getColumnName());
        }
        columns.add(PK_COLUMN);
        columns.add(AUDIT_TS_COLUMN);
        columns.add(INSERT_TS_COLUMN);
        columns.add(SERVERID_COLUMN);
        for (String column : columns) {
            if (column != null && column.equalsIgnoreCase(name)) {
                return column;
            }
        }
        throw new IllegalArgumentException("Unknown column: " + name);
    }

    /**
     * Both bounds are exclusive and either may be absent. With both, the clause is audittimestamp
     * > {ts start} and audittimestamp < {ts end}; with neither, no where clause is added. Rows are
     * ordered by audittimestamp, ascending unless reverse is set.
     */
    private String createSql(IWmAuditRecordType auditRecordType, Date startDt, Date endDt, boolean reverse) throws Exception {
        String tableName = _auditConfig.getTableOrFilename();
        StringBuilder sb = new StringBuilder("select * from " + tableName);
        boolean hasEndDt = (endDt != null);

        if ( startDt != null || endDt != null) {
            sb.append(" where ");

            if ( startDt != null ) {
                sb.append(" ").append(AUDIT_TS_COLUMN).append(" > {ts '").append(ISO_DT.format(startDt)).append("' }");
                if (hasEndDt) {
                    sb.append(" and ");
                }
            }

            if ( endDt != null ) {
                sb.append(" ").append(AUDIT_TS_COLUMN).append(" < {ts '").append(ISO_DT.format(endDt)).append("' }");
            }
        }
        sb.append(" order by ").append(AUDIT_TS_COLUMN);
        if (reverse ) {
            sb.append(" desc");
        }

        return sb.toString();
    }
}
