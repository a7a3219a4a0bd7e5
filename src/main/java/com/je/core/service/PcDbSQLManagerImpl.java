/*
 * Runs a SELECT text passed in by the caller on a connection supplied by pcDaoTemplate and returns
 * either its column layout or its rows. Each method opens and closes its own Statement inside a
 * ConnectionCallback, so no state is kept between calls and they can be called in any order.
 * selectModel reads only result-set metadata and maps each JDBC type to a front-end field type
 * through extType. select copies each row into a DynaBean.
 */
package com.je.core.service;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.stereotype.Component;

import com.je.core.dao.PCDaoTemplateImpl;
import com.je.core.entity.extjs.Model;
import com.je.core.util.bean.DynaBean;

/**
 * 执行前端输入的查询 SQL（报表设计）：结果集的列模型，以及按条数上限读出的数据。
 */
@Component("pcDbSQLManager")
public class PcDbSQLManagerImpl implements PcDbSQLManager {

    /**
     * Supplies the connection for each callback; the callbacks only create and close the Statement
     * on it.
     */
    @Autowired
    private PCDaoTemplateImpl pcDaoTemplate;

    /**
     * 列名与前端字段类型（int、float、string），不读数据
     */
    @Override
    public List<Model> selectModel(final String sql) {
        return pcDaoTemplate.execute(new ConnectionCallback<List<Model>>() {
            @Override
            public List<Model> doInConnection(Connection con) throws SQLException {
                Statement statement = con.createStatement();
                try {
                    // Only metadata is read, so the driver is asked for at most one row; column
                    // names and types come from the query's shape, not its data.
                    statement.setMaxRows(1);
                    ResultSetMetaData meta = statement.executeQuery(sql).getMetaData();
                    List<Model> models = new ArrayList<Model>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        // JDBC columns are 1-based. lookupColumnName uses the column label when
                        // one is present, so a column written AS TOTAL gives a field named TOTAL.
                        models.add(new Model(JdbcUtils.lookupColumnName(meta, i), extType(meta.getColumnType(i))));
                    }
                    return models;
                } finally {
                    // Closing the Statement also closes the ResultSet it produced, which is why
                    // the result set is not closed separately.
                    statement.close();
                }
            }
        });
    }

    /**
     * 每行一个 DynaBean（只有列的值）；dataLimit 大于 0 时最多读这么多条
     */
    @Override
    public List<DynaBean> select(final String sql, final int dataLimit) {
        return pcDaoTemplate.execute(new ConnectionCallback<List<DynaBean>>() {
            @Override
            public List<DynaBean> doInConnection(Connection con) throws SQLException {
                Statement statement = con.createStatement();
                try {
                    // A limit of zero or any negative value, including -1, leaves the row count
                    // unbounded.
                    if (dataLimit > 0) {
                        statement.setMaxRows(dataLimit);
                    }
                    ResultSet rs = statement.executeQuery(sql);
                    List<DynaBean> beans = new ArrayList<DynaBean>();
                    while (rs.next()) {
                        DynaBean bean = new DynaBean();
                        // beans.size() before the add is the zero-based index of the current row,
                        // and it is passed as the row number.
                        bean.setBeanValues(PCDaoTemplateImpl.MAP_ROW_MAPPER.mapRow(rs, beans.size()));
                        beans.add(bean);
                    }
                    return beans;
                } finally {
                    statement.close();
                }
            }
        });
    }

    /**
     * Maps JDBC type codes to three field types. The integer family gives int, the approximate and
     * exact decimal types give float, and everything else, including dates and text, gives string.
     */
    private static String extType(int sqlType) {
        switch (sqlType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return "int";
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
                return "float";
            default:
                return "string";
        }
    }
}
