/*
 * Treats one private SharedPreferences file, named by the table name, as a table whose keys are
 * row names and whose values are strings such as JSON. Every method reopens the preferences by
 * that name and saves through commit. Each get, update, delete and clear also appends a line to
 * the Logger file.
 */
package com.mivador.acsysmobile.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class SharedPrefDB {

    Context dbContext = null;
    String dbTable = null;

    public SharedPrefDB(Context context, String tableName) {
        dbContext = context;
        dbTable = tableName;
    }


    /**
     * Returns a new list holding every key in the order the map's key set gives, or null when no
     * context was given.
     */
    public ArrayList<String> getRowKeys(){
        if (dbContext != null) {
            Map<String, ?> all = dbContext.getSharedPreferences(dbTable, Context.MODE_PRIVATE).getAll();
            if (all != null) {
                ArrayList<String> result = new ArrayList<String>();
                Set<String> allKeys = all.keySet();
                if (allKeys != null) {
                    for (String allKey : allKeys) {
                        result.add(allKey);
                    }
                }
                return result;
            }
        }
        return null;
    }

    public String getRow(String name) {
        if (dbContext != null) {
            Logger.writeToSDFile("GetRow@"+dbTable+":"+name);
            return dbContext.getSharedPreferences(dbTable, Context.MODE_PRIVATE).getString(name, null);
        }
        return null;
    }

    /**
     * A blank or null json stores nothing and returns name as it was passed. Otherwise the passed
     * name is discarded and the generated key is returned, so callers must keep the return value
     * to find the row again.
     */
    public String updateRow(String name, String json) {
        if (json != null && json.trim().length() > 0) {
            if (dbContext != null) {
                // the row is always stored under a fresh timestamp key
                name = String.valueOf(System.currentTimeMillis());
                // save the row to shared preferences
                dbContext.getSharedPreferences(dbTable, Context.MODE_PRIVATE)
                        .edit().putString(name, json).commit();
            }
        }
        Logger.writeToSDFile("Row Updated@"+dbTable+":"+name);
        return name;
    }

    /**
     * The timestamp made here is replaced by a fresh one inside updateRow, so it only matters when
     * json is blank.
     */
    public String updateRow( String json) {
        String name = String.valueOf(System.currentTimeMillis());
        return updateRow( name, json);

    }

    /**
     * Returns true only when the key existed and was removed; a null name or a missing key gives
     * false.
     */
    public boolean deleteRow(String name) {
        if (dbContext != null && name!=null) {
            if (dbContext.getSharedPreferences(dbTable, Context.MODE_PRIVATE)
                    .contains(name)){
                dbContext.getSharedPreferences(dbTable, Context.MODE_PRIVATE)
                        .edit().remove(name).commit();
                Logger.writeToSDFile("Row Deleted@"+dbTable+":"+name);
                return true;
            }
        }
        return false;
    }

    public boolean clearAllRows() {
        if (dbContext != null) {

            dbContext.getSharedPreferences(dbTable, Context.MODE_PRIVATE)
                    .edit().clear().commit();
            Logger.writeToSDFile("Row Cleared@"+dbTable);
            return true;
        }
        return false;
    }
}
