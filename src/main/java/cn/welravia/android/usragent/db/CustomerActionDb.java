/*
 * Reads, appends and clears rows of the CustomerActionLogs table, turning each ActionRecord's
 * params into PID/PVAL column pairs and back. saveAll first trims the table when it holds more
 * than 300 rows, then inserts a batch in one transaction. loadAll rebuilds a record from every
 * row. Each method opens the database itself and closes it when done, and failures are logged
 * rather than thrown.
 */
package cn.welravia.android.usragent.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.welravia.android.usragent.http.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class CustomerActionDb extends ActionDbHelper {
	public CustomerActionDb(Context context) {
		super(context);
	}

	/**
	 * 获取所有数据
	 */
	public final List<ActionRecord> loadAll() {
		List<ActionRecord> alTemp = new ArrayList<ActionRecord>();
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor fa = db.query("CustomerActionLogs", null, null, null, null,
					null, null);
			// The query has no WHERE or ORDER BY, so every row comes back in SQLite's default
			// order.
			while (fa.moveToNext()) {
				ActionRecord alr = new ActionRecord();
				alr.setTime(fa.getLong(fa.getColumnIndex("TIME")));
				alr.setAppVersion(fa.getString(fa.getColumnIndex("APP_VER")));
				alr.setActionType(fa.getString(fa.getColumnIndex("ACT_TYP")));
				for (int i = 0; i < ActionDbHelper.pidColumns.length; i++) {
					String pid = fa.getString(fa
							.getColumnIndex(ActionDbHelper.pidColumns[i]));
					// Pairs are read in column order, and the first null PID ends the record's
					// params, because saveAll fills pairs from index 0 with no gaps. A null PVAL
					// skips only its own pair.
					if (pid == null) {
						break;
					}
					String pval = fa.getString(fa
							.getColumnIndex(ActionDbHelper.pvalColumns[i]));
					if (pval != null) {
						// putParam applies its length limits again here, and a duplicate PID
						// overwrites the earlier pair.
						alr.putParam(pid, pval);
					}
				}
				alTemp.add(alr);
			}
			fa.close();
			db.close();
		} catch (Exception e) {
			// On any failure the records read so far are returned, so a caller may get a partial
			// or empty list.
			LogUtil.error("CustumerActionDB", "getAll DB OPEN ERROR:" + e.toString());
		}
		return alTemp;
	}

	private int countRecords() {
		int temp = 0;
		SQLiteDatabase dc = null;
		Cursor c = null;
		try {
			dc = this.getReadableDatabase();
			// count(*) yields one row, so the loop reads once. On SQLException the count stays 0,
			// which skips the trim in saveAll.
			c = dc.rawQuery("select count(*) as num from CustomerActionLogs", null);
			while (c.moveToNext()) {
				temp = c.getInt(0);
			}
		} catch (SQLException e) {
			LogUtil.error("CustumerActionDB", "clearSomeOld DB OPEN ERROR:" + e.toString());
		} finally {
			if (c != null){
				c.close();
			}
			if (dc != null){
				dc.close();			
			}
		}
		return temp;	
	}
	
	/**
	 * 保存数据
	 * 
	 * @param alSave
	 */
	public final void saveAll(List<ActionRecord> alSave) {
		if (alSave.size() <= 0) {
			return;
		}
		try {
			// 判断丢失机制，处理超过300条数据丢失100条
			int all_num = this.countRecords();
			LogUtil.trace("customactiondb insert start all_num="+all_num);
			
			// The count is taken before inserting, so the table can grow past 300 by up to the
			// batch size. For example, 301 rows become 201, and then the new rows are added.
			if(all_num>300){
				// The subquery has no ORDER BY, so which 100 rows are deleted is left to SQLite's
				// scan order.
				String sql ="delete from CustomerActionLogs where ITEM_ID in (select ITEM_ID from CustomerActionLogs limit 100"+")";
						
				SQLiteDatabase db2 = null;
				try{
					db2 = this.getWritableDatabase();
					db2.execSQL(sql, new Object[] {
							});
					LogUtil.trace("customactiondb: succ clearSomeOld100" );
				}catch (SQLException e) {
					// A failed trim is only logged, and the insert below still runs.
					LogUtil.error("CustumerActionDB", "clearSomeOld DB OPEN ERROR:" + e.toString());
				}finally {
					if(db2!=null){
						db2.close();
					}
				}
			}
			
			SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			try {
				
				Iterator<ActionRecord> alT = alSave.iterator();
				while (alT.hasNext()) {
					ActionRecord alr = alT.next();

					Map<String, String> map = alr.getParams();
					ContentValues cv = new ContentValues();
					cv.put("TIME", alr.getTime());
					cv.put("APP_VER", alr.getAppVersion());
					cv.put("ACT_TYP", alr.getActionType());
					Iterator<String> it = map.keySet().iterator();
					// Params fill columns from index 0 in HashMap iteration order, so a key's
					// column position is not fixed. Fifteen params fit. A sixteenth throws
					// ArrayIndexOutOfBoundsException, which is caught below and rolls back the
					// whole batch.
					int i = 0;
					while (it.hasNext()) {
						String key = it.next();
						cv.put(ActionDbHelper.pidColumns[i], key);
						cv.put(ActionDbHelper.pvalColumns[i], map.get(key)
								.toString());
						i++;
					}
					
					long result = db.insert("CustomerActionLogs", null, cv);
					// Leaving the loop here still reaches setTransactionSuccessful. Rows inserted
					// before the failed one are committed, and the remaining records are not
					// tried.
					if (result == -1) {
						LogUtil.error("CustumerActionDB", "db.insert NG");
						break;
					}
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.error("CustumerActionDB", "insert ERROR:" + e.toString());
				// Returning skips setTransactionSuccessful, so endTransaction in the finally block
				// rolls back every row of the batch.
				return;
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
			LogUtil.error("CustumerActionDB",
					"insert DB OPEN ERROR:" + e.toString());
		}
	}

	/**
	 * 清除所有数据
	 */
	public final void clearAll() {
		try {
			SQLiteDatabase db = getWritableDatabase();
			// Only rows are deleted; the table and its autoincrement counter remain.
			db.delete("CustomerActionLogs", null, null);
			db.close();
		} catch (Exception e) {
			LogUtil.error("CustumerActionDB", "clear DB OPEN ERROR:" + e.toString());
		}
	}
}
