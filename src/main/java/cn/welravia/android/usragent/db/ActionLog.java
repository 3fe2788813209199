/*
 * Holds one user action as a type, an app version, a creation time and a list of string params,
 * and renders it as a single line of text.
 */
package cn.welravia.android.usragent.db;

import android.content.Context;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import cn.welravia.android.usragent.UserAgentTracker;

// One logged user action
public final class ActionLog
{
  /**
   * Stays "-1" until setActionType is called, and is kept as a string so loadAll can assign the
   * stored column value directly.
   */
  public String actionType = String.valueOf(-1);
  public String appVersion;
  public List<String> params = new ArrayList<String>();
  /**
   * 获取本地时间
   */
  public long time = System.currentTimeMillis();
  
  public final void setActionType(int type)
  {
    this.actionType = String.valueOf(type);
  }
  public final void setAppVersion(Context context)
  {
    this.appVersion = UserAgentTracker.getAppVersion(context);
  }
  
  public final void addParam(String param)
  {
    String str = param;
    // Params of 4000 chars or more are cut: a 5000-char param keeps its first 3980 chars plus the
    // "...more..." marker, while a null param is added as is.
    if ((param != null) && (param.length() >= 4000))
    {
      StringBuilder builder = new StringBuilder(param.substring(0, 3980));
      str = builder.append("\n ...more... \n").toString();
    }
    this.params.add(str);
  }
  public final void addParam(long value)
  {
    this.params.add(value+"");
  }

  @Override
  public final String toString()
  {
    // Produces the formatted time, " v" and version, " type" and type, then ";" before each param
    // and a final newline.
    String str = String.format("%s v%s type%s", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Timestamp(this.time)), this.appVersion, this.actionType);
    Iterator<String> iterator = this.params.iterator();
    while (true)
    {
      if (!iterator.hasNext())
        return str += "\n";
      String param = iterator.next();
      str += ";";
      str += param;
    }
  }
}
