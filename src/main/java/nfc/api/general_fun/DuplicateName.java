/*
 * Checks whether a value is used in a table more often than allowed, by counting rows where one or
 * two given columns equal the input; it also clears a '*' duplicate mark. Each check returns false
 * for empty input or for a count not above targetQty, and true otherwise, closing its cursor
 * either way. Table and column names are concatenated into the SQL, while the input value is bound
 * as a parameter. Callers supply the open database, and nothing here closes it.
 */
package nfc.api.general_fun;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DuplicateName {
    //Checks whether a name is already used more often than allowed
    public static boolean NoGroupCheckName(String FieldNM_1, String FieldNM_2, String tableNM, String InputNM, int targetQty, SQLiteDatabase W_db){

        String sql_Str;
        ContentValues data_client;



        sql_Str="SELECT DID_Str, FID_Str, "+FieldNM_1+", "+FieldNM_2+" FROM "+tableNM+" where ("+FieldNM_1+"= ? or "+FieldNM_2+"= ? ) ";

        Cursor Name_cursor  = W_db.rawQuery(sql_Str, new String[]{InputNM, InputNM});
        int count=0;
        data_client= new ContentValues();

        boolean return_SW;
        Name_cursor.moveToFirst();
        count = Name_cursor.getCount();

        if(InputNM.equals("") || count<=targetQty){
            return_SW=false;
            Name_cursor.close();
            return return_SW;//Jump out
        }else{
            return_SW=true;
            Name_cursor.close();
            return return_SW;
        }

    }

    /**
     * Only the count of the first group the query returns is used; other groups are ignored. If no
     * row matches, the count stays 0 and the result is false.
     */
    public static boolean CheckName(String FieldNM_1, String FieldNM_2, String tableNM, String InputNM, String GroupFiled, int targetQty, SQLiteDatabase W_db){

        String sql_Str;
        ContentValues data_client;



        sql_Str="SELECT count(*), DID_Str, FID_Str, "+FieldNM_1+", "+FieldNM_2+" FROM "+tableNM+" where ("+FieldNM_1+"= ? or "+FieldNM_2+"= ? ) group by "+GroupFiled;

        Cursor Name_cursor  = W_db.rawQuery(sql_Str, new String[]{InputNM, InputNM});
        int count=0;
        data_client= new ContentValues();

        boolean return_SW;
        Name_cursor.moveToFirst();
        if(Name_cursor.getCount()>0)
            count = Name_cursor.getInt(0);

        if(InputNM.equals("") || count<=targetQty){
            return_SW=false;
            Name_cursor.close();
            return return_SW;//Jump out
        }else{
            return_SW=true;
            Name_cursor.close();
            return return_SW;
        }

    }

    /**
     * Single-column form of the grouped check, with the same first-group-only count.
     */
    public static boolean CheckName(String FieldNM, String tableNM, String InputNM, String GroupFiled, int targetQty, SQLiteDatabase W_db){

        String sql_Str;
        ContentValues data_client;



        sql_Str="SELECT count(*), "+FieldNM+" FROM "+tableNM+" where "+FieldNM+"= ?  group by "+GroupFiled;

        Cursor Name_cursor  = W_db.rawQuery(sql_Str, new String[]{InputNM});
        int count=0;
        data_client= new ContentValues();

        boolean return_SW;
        Name_cursor.moveToFirst();
        if(Name_cursor.getCount()>0)
            count = Name_cursor.getInt(0);

        if(InputNM.equals("") || count<=targetQty){
            return_SW=false;
            Name_cursor.close();
            return return_SW;//Jump out
        }else{
            return_SW=true;
            Name_cursor.close();
            return return_SW;
        }

    }


    /**
     * Clears DuplicateNM only when exactly one row with this value still carries '*'; with zero or
     * several such rows nothing changes. The update is keyed by DID_Str and FID_Str, so it reaches
     * every row sharing that pair.
     */
    public static void RemoveAsterisk(String tableNM, String FieldNM, String OriginalStr, SQLiteDatabase W_db){
        String sql_Str="SELECT DID_Str, FID_Str from "+tableNM+" where DuplicateNM='*' and "+FieldNM+"= ? ";
        Cursor Name_cursor  = W_db.rawQuery(sql_Str, new String[] {OriginalStr});
        String DID_Str, FID_Str;
        String UpdateWhere;
        ContentValues data_client;
        if(Name_cursor.getCount()==1) {
            Name_cursor.moveToFirst();
            DID_Str=Name_cursor.getString(0);
            FID_Str=Name_cursor.getString(1);

            data_client = new ContentValues();
            data_client.put("DuplicateNM", "");
            UpdateWhere = "DID_Str= ? and FID_Str=? ";
            W_db.update(tableNM, data_client, UpdateWhere, new String[]{DID_Str, FID_Str});
        }
        Name_cursor.close();
    }
}
