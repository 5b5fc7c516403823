package net.dorrilin.common;

import java.sql.SQLException;

/**
 * Shortcuts to the app's database helper.
 */
public class DatabaseUtil {

    /**
     * @return the row, or null when there is none or the query fails.
     */
    public static <T> T queryForId(Class<T> cls, Integer id) {
        try {
            return PLApplication.getHelper().<com.j256.ormlite.dao.Dao<T, Integer>, T>getDao(cls).queryForId(id);
        } catch (SQLException e) {
            PLLog.error("queryForId failed for " + cls.getSimpleName() + " " + id, e);
            return null;
        }
    }
}
