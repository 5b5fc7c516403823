package net.dorrilin.common;

import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.concurrent.Callable;

import net.dorrilin.common.model.Data;

/**
 * Shortcuts to the app's database helper.
 */
public class DatabaseUtil {

    /**
     * Work done in one transaction.
     */
    public interface DatabaseBlock<T> {

        T databaseTransaction(Data helper) throws SQLException;
    }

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

    public static void executeRawQuery(String sql) {
        PLApplication.getHelper().getWritableDatabase().execSQL(sql);
    }

    /**
     * @return the block's result, or null when it fails; then nothing it wrote is kept.
     */
    public static <T> T executeTransactionBlock(final DatabaseBlock<T> block) {
        final Data helper = PLApplication.getHelper();
        try {
            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<T>() {
                @Override
                public T call() throws Exception {
                    return block.databaseTransaction(helper);
                }
            });
        } catch (SQLException e) {
            PLLog.error("Transaction failed", e);
            return null;
        }
    }
}
