/*
 * Persists ActionLog objects in the UsrActionLogs table and reads them back. Each row holds time,
 * app version, action type and up to five params in PARAMS1 to PARAMS5, so params past the fifth
 * are lost on insert and null params are skipped on load. insertAll calls countRecords first and
 * may delete old rows before it writes the batch in one transaction. Every method opens and closes
 * its own database handle, and failures are logged rather than thrown.
 */
package cn.welravia.android.usragent.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import cn.welravia.android.usragent.http.LogUtil;

// SQLite store for user action logs
public final class ActionLogDatabase extends ActionDbHelper {
	public final List<ActionLog> loadAll() {
		List<ActionLog> results = new ArrayList<ActionLog>();
		try {
			SQLiteDatabase db=getReadableDatabase();
	        Cursor cursor=db.query("UsrActionLogs", null, null, null, null, null, null);
	        // Null param columns are skipped, so a log saved with a null second param comes back
	        // with its later params shifted down one place.
	        while (cursor.moveToNext())
	        {
	        	ActionLog item=new ActionLog();    		
	        	item.time=cursor.getLong(cursor.getColumnIndex("TIME"));
	        	item.appVersion=cursor.getString(cursor.getColumnIndex("APP_VER"));
	        	item.actionType=cursor.getString(cursor.getColumnIndex("ACT_TYP"));
	        	String params1=cursor.getString(cursor.getColumnIndex("PARAMS1"));
	        	String params2=cursor.getString(cursor.getColumnIndex("PARAMS2"));
	        	String params3=cursor.getString(cursor.getColumnIndex("PARAMS3"));
	        	String params4=cursor.getString(cursor.getColumnIndex("PARAMS4"));
	        	String params5=cursor.getString(cursor.getColumnIndex("PARAMS5"));
	        	if	(params1!=null) item.params.add(params1);
	        	if	(params2!=null) item.params.add(params2);
	        	if	(params3!=null) item.params.add(params3);
	        	if	(params4!=null) item.params.add(params4);
	        	if	(params5!=null) item.params.add(params5);
	        	
	            results.add(item);
	        }
			cursor.close();
			db.close();
		} catch (Exception e) {
			LogUtil.e("UsrActionDB", "getAll DB OPEN ERROR:"+ e.toString());
			// On any error the rows read up to that point are returned.
			return results;
		}
		return results;
	}
	/*
	 * Counts the rows stored in UsrActionLogs.
	 */
	private int countRecords(){
		// Stays 0 if the query fails, so insertAll then skips the trim.
		int num=0;
		Cursor cursor=null;
		SQLiteDatabase db=null;
		try {
			db=getReadableDatabase();
	        cursor=db.rawQuery("select count(*) as num from UsrActionLogs", null);
	        while (cursor.moveToNext())
	        {        	    		
	        	num=cursor.getInt(0);
	        }
		} catch (android.database.SQLException e) {
			LogUtil.e("UsrActionDB", "clearSomeOld DB OPEN ERROR:"+ e.toString());
		} finally{
			if(cursor!=null){
				cursor.close();
			}
			if(db!=null){
				db.close();
			}
		}
		return num;
	}
	public final void insertAll(List<ActionLog> results) {
		try {
			if(results.size()<=0)
				return;
			/*
			 * With more than 300 rows stored, the first 100 rows are deleted
			 * before the new ones are inserted.
			 */
			int all_num=countRecords();
			LogUtil.log("usractiondb insert start all_num="+all_num);
			String sql;
			// Only counts above 300 trigger the trim: with 301 rows, 100 are deleted and 201
			// remain before the insert, while with exactly 300 rows nothing is removed. The
			// subquery has no ORDER BY, so the deleted rows are whichever 100 SQLite returns
			// first.
			if(all_num>300){
    		sql="delete from UsrActionLogs"
    			+" where ITEM_ID in (select ITEM_ID from "
    			+"UsrActionLogs limit "+100+")";
			SQLiteDatabase db = null;
			try {
				db = getWritableDatabase();
				db.execSQL(sql, new Object[0]);
				LogUtil.log("usragentdb: succ clearSomeOld"+100);
			} catch (SQLException e) {
				LogUtil.e("UsrActionDB", "clearSomeOld DB OPEN ERROR:"+ e.toString());
			} finally{
				if(db!=null){
					db.close();
				}
			}
			}	
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			try {
				for (ActionLog newLog : results) {
				    String[] values = new String[5];
				    // Slots with no matching param stay null, so a log with two params writes
				    // PARAMS3 to PARAMS5 as null.
				    for (int i = 0; i < 5 && i < newLog.params.size(); i++) {
						values[i] = newLog.params.get(i);
				    }
				    ContentValues contentValues = new ContentValues();
				    contentValues.put("TIME", Long.valueOf(newLog.time));
				    contentValues.put("APP_VER", newLog.appVersion);
					contentValues.put("ACT_TYP",
							newLog.actionType);
	
					for (int k = 0; k < 5; k++) {
				    String str = null;
				    // Maps index k from 0 to 4 onto the columns PARAMS1 to PARAMS5.
				    switch (1 + k) {
				    case 1:
				    	str = "PARAMS1";
				    	break;
				    case 2:
				    	str = "PARAMS2";
				    	break;
				    case 3:
				    	str = "PARAMS3";
				    	break;
				    case 4:
				    	str = "PARAMS4";
				    	break;
				    case 5:
				    	str = "PARAMS5";
				    	break;
				    }
				    contentValues.put(str, values[k]);
			    }
				if (db.insert("UsrActionLogs", null,
						contentValues) == -1)
				{
					LogUtil.e("UsrActionDB", "db.insert NG");
					// Stops at the first failed insert but still commits the rows inserted before
					// it.
					break;
				}
				}
				db.setTransactionSuccessful();
		} catch (Exception e) {
				// An exception skips setTransactionSuccessful, so endTransaction rolls back the
				// whole batch.
				LogUtil.e("UsrActionDB", "insert ERROR:"+ e.toString());
		} finally {
			db.endTransaction();
			db.close();
	    }

		} catch (Exception e) {
			LogUtil.e("UsrActionDB", "insert DB OPEN ERROR:"+e.toString());
		}
	}

	public final void clearAll() {
		try {
			SQLiteDatabase db = getWritableDatabase();
			// A null where clause deletes every row.
			db.delete("UsrActionLogs", null, null);
			db.close();
		} catch (Exception e) {
			LogUtil.e("UsrActionDB", "clear DB OPEN ERROR:"+ e.toString());
		}
	}
	public ActionLogDatabase(Context context) {
		super(context);
	}
}
