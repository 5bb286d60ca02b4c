/*
 * Installs SQLite triggers that mark each row's DB_Trigger column with 'I', 'U' or 'D' as rows are
 * inserted, updated or deleted, and that copy a row into a matching "<table>_Trigger" table just
 * before it is deleted. Renew_Trigger first calls TransferDB's DropNowTables and CreateNewTable
 * with the suffix "_Trigger". It then calls CombineTrigger for each table, and CombineTrigger
 * takes SQL text from the builder methods. Every CREATE is preceded by a DROP ... IF EXISTS of the
 * same trigger name, so running this again replaces triggers instead of failing on a name clash.
 * All SQL goes through Infos.singleton().W_db_Open with the Context kept in a static field, and
 * the private Screen methods remove _Trigger rows whose keys match rows flagged 'I'.
 */
package nfc.api;

import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.storage.Infos;

public class TransferDB_Trigger {

	/**
	 * Static, so every instance uses the Context passed to the most recently constructed instance.
	 */
	private	static Context mContext;

	public TransferDB_Trigger(Context  transfer_context){
		mContext=transfer_context;
	}

	/**
	 * The _Trigger tables are dropped and recreated before any trigger is built, and only then are
	 * the per-table triggers installed. The three change triggers at the end are added on top of
	 * the per-table update triggers, so an update to tbAccessRight, tbAccessRight_4byte or
	 * tbModalParam fires both its own 'U' trigger and its change trigger.
	 */
	public void Renew_Trigger(){
		//This function main goal is to create a trigger and strategy to save old and new data.

		TransferDB getTransferDB = new TransferDB(mContext);
		getTransferDB.DropNowTables("_Trigger");
		getTransferDB.CreateNewTable("_Trigger");

		CombineTrigger("tbParam");
		CombineTrigger("tbLog");
		CombineTrigger("tbClientList");
		CombineTrigger("tbSecurity");

		CombineTrigger("tbDeviceList");
        CombineTrigger("tbPRC_TID");
        CombineTrigger("tbDeleteList");

        CombineTrigger("tbModalParam");
        CombineTrigger("tbAccessRight");
        CombineTrigger("tbAccessRight_4byte");
        CombineTrigger("tbNewSeqNO");

        CombineTrigger("tbtemp_DeviceList");
        CombineTrigger("tbWifi_Request");
        CombineTrigger("tbWifi_Response");

        //Special check trigger.
        Infos.singleton().W_db_Open("Create","DROP trigger IF EXISTS trigger_changetbAccessRight", null, mContext, false, null,"");
        // Each DROP uses the name the matching builder gives its trigger: "trigger_change"
        // followed by the table name, or the fixed name in ParameterChange. This lets a rerun
        // replace the trigger.
        Infos.singleton().W_db_Open("Create",AccessRightChange("tbAccessRight", "tbClientList"), null, mContext, false, null,"");
        Infos.singleton().W_db_Open("Create","DROP trigger IF EXISTS trigger_changetbAccessRight_4byte", null, mContext, false, null,"");
        Infos.singleton().W_db_Open("Create",AccessRight_4byte_Change("tbAccessRight_4byte", "tbClientList"), null, mContext, false, null,"");
        Infos.singleton().W_db_Open("Create","DROP trigger IF EXISTS trigger_change_ModalParam", null, mContext, false, null,"");
        Infos.singleton().W_db_Open("Create",ParameterChange(), null, mContext, false, null,"");

	}

	public void CombineTrigger(String Table)
	{
		String SQL_Str;
		try{

		    // tbDeviceList gets the richer insert trigger, every other table except tbLog gets the
		    // plain one, and all tables, tbLog included, get the update and delete triggers.
		    if(Table.equals("tbDeviceList")){    //This table are handle itself
                /*
                Inserting into tbDeviceList also removes the matching rows of its child tables from their trigger tables.
                 */
                SQL_Str=InsertTrigger_Device_Client(Table);
				Infos.singleton().W_db_Open("Create","DROP trigger IF EXISTS trigger_insert"+Table, null, mContext, false, null,"");
				Infos.singleton().W_db_Open("Create",SQL_Str, null, mContext, false, null,"");
            }else{
                if(!Table.equals("tbLog")){  //No insert trigger on tbLog.
                    SQL_Str=InsertTrigger(Table);
                    Infos.singleton().W_db_Open("Create","DROP trigger IF EXISTS trigger_insert"+Table, null, mContext, false, null,"");
                    Infos.singleton().W_db_Open("Create",SQL_Str, null, mContext, false, null,"");
                }
            }

			// The update trigger is replaced even for tbLog, which has no insert trigger.
			SQL_Str=UpdateTrigger(Table);
			Infos.singleton().W_db_Open("Create","DROP trigger IF EXISTS trigger_update"+Table, null, mContext, false, null,"");
			Infos.singleton().W_db_Open("Create",SQL_Str, null, mContext, false, null,"");

			SQL_Str=DeleteTrigger(Table);
			Infos.singleton().W_db_Open("Create","DROP trigger IF EXISTS trigger_delete"+Table, null, mContext, false, null,"");
			Infos.singleton().W_db_Open("Create", SQL_Str, null, mContext, false, null, "");

		}catch (Exception e){
		}
	}

	/**
	 * Builds an AFTER INSERT trigger that flags every row sharing the new SN with 'I'. It then
	 * empties five child _Trigger tables of rows whose DID_Str belongs to any row with that SN.
	 * Example: inserting SN 7 with DID_Str "A" deletes every tbPRC_TID_Trigger,
	 * tbModalParam_Trigger, tbAccessRight_Trigger, tbAccessRight_4byte_Trigger and
	 * tbWifi_Request_Trigger row with DID_Str "A". This leaves no stale deleted copies for a
	 * device that is present again.
	 */
	public  String InsertTrigger_Device_Client(String TableNM){
		String UpdateRecord;
		UpdateRecord="CREATE TRIGGER trigger_insert"+TableNM+" AFTER INSERT ON " +
				TableNM+" for each row " +
				" BEGIN " +
				" Update "+TableNM+
				" Set DB_Trigger = 'I'"+
				" where SN= new.SN; " +

                " Delete from tbPRC_TID_Trigger" +
                " where DID_Str in " +
                " (select DID_Str from "+TableNM +" where SN= new.SN ); " +

                " Delete from tbModalParam_Trigger" +
                " where DID_Str in " +
                " (select DID_Str from "+TableNM +" where SN= new.SN ); " +

                " Delete from tbAccessRight_Trigger" +
                " where DID_Str in " +
                " (select DID_Str from "+TableNM +" where SN= new.SN ); " +

                " Delete from tbAccessRight_4byte_Trigger" +
                " where DID_Str in " +
                " (select DID_Str from "+TableNM +" where SN= new.SN ); " +

                " Delete from tbWifi_Request_Trigger" +
                " where DID_Str in " +
                " (select DID_Str from "+TableNM +" where SN= new.SN ); " +

				" END;";
		return UpdateRecord;
	}

	/**
	 * Builds an AFTER INSERT trigger that sets DB_Trigger to 'I' on the inserted row and on any
	 * other row with the same SN.
	 */
	public  String InsertTrigger(String TableNM){
		String UpdateRecord;
		UpdateRecord="CREATE TRIGGER trigger_insert"+TableNM+" AFTER INSERT ON " +
				TableNM+" for each row " +
				" BEGIN " +
				" Update "+TableNM+
				" Set DB_Trigger = 'I'"+
				" where SN= new.SN; " +
				" END;";
		return UpdateRecord;
	}

	/**
	 * Builds a BEFORE UPDATE trigger that sets 'U' only when the row is not already 'D' or 'I' and
	 * the update leaves LastUpdateNO unchanged. An update that changes LastUpdateNO therefore
	 * leaves the flag alone, and an inserted row keeps 'I' through later edits. Because SQL
	 * comparisons with NULL are never true, a row whose DB_Trigger is NULL is not flagged either.
	 */
	public  String UpdateTrigger(String TableNM){
		String UpdateRecord;
		UpdateRecord ="CREATE TRIGGER trigger_update"+TableNM+" BEFORE UPDATE ON " +
				TableNM+" for each row " +
				" BEGIN " +
				" Update "+TableNM+
				" Set DB_Trigger = 'U'"+
				" where SN= old.SN and DB_Trigger <> 'D' and DB_Trigger <> 'I'  and old.LastUpdateNO= new.LastUpdateNO; " +
				" END;";
		return UpdateRecord;
	}

	/**
	 * Builds a BEFORE DELETE trigger that first flags the row 'D' and then copies it into
	 * TableNM_Trigger, so the copy carries the 'D' flag. The copy statement comes from InsertTable
	 * and has " where SN= old.SN" appended to its SELECT. Its column list is read when the trigger
	 * is created, so columns added later are not copied until the triggers are renewed.
	 */
	public String DeleteTrigger(String TableNM){
		String UpdateRecord;
		UpdateRecord = "CREATE TRIGGER trigger_delete"+TableNM+" BEFORE DELETE ON " +
				TableNM+" for each row " +
				" BEGIN " +
				" Update "+TableNM+
				" Set DB_Trigger = 'D'" +
				" where SN= old.SN; " +
				InsertTable(TableNM, TableNM+"_Trigger", 1) + //Transfer original record to trigger table.
				" where SN= old.SN; " +
				" END;";

		return UpdateRecord;
	}

	/**
	 * When an access-right row is updated, the non-deleted EffectTable rows of its DID_Str and
	 * FID_Str are flagged 'U'.
	 */
	public String AccessRightChange(String OriginalTable, String EffectTable){
		String UpdateRecord;
		UpdateRecord = "CREATE TRIGGER trigger_change"+OriginalTable+" BEFORE UPDATE ON " +
				OriginalTable+" for each row " +
				" BEGIN " +
				" Update "+EffectTable+
				" Set DB_Trigger = 'U'"+
				" where DB_Trigger <> 'D' " +
				" and DID_Str= new.DID_Str and FID_Str= new.FID_Str; " +
				" END;";

		return UpdateRecord;
	}

	/**
	 * Same SQL as AccessRightChange. Called with tbAccessRight_4byte, it yields the trigger name
	 * trigger_changetbAccessRight_4byte, which the DROP in Renew_Trigger expects.
	 */
	public String AccessRight_4byte_Change(String OriginalTable, String EffectTable){
		String UpdateRecord;
		UpdateRecord = "CREATE TRIGGER trigger_change"+OriginalTable+" BEFORE UPDATE ON " +
				OriginalTable+" for each row " +
				" BEGIN " +
				" Update "+EffectTable+
				" Set DB_Trigger = 'U'"+
				" where DB_Trigger <> 'D' " +
				" and DID_Str= new.DID_Str and FID_Str= new.FID_Str; " +
				" END;";

		return UpdateRecord;
	}

	/**
	 * tbDeviceList rows are flagged 'U' where their DID_Str matches the updated tbModalParam row's.
	 */
	public String ParameterChange(){
        // If ParameterChange is occurred, we need to change tbDeviceList DB_Trigger to "U"

        String UpdateRecord="CREATE TRIGGER trigger_change_ModalParam BEFORE UPDATE ON tbModalParam for each row " +
                " BEGIN " +
                " Update tbDeviceList " +
                " Set DB_Trigger = 'U' " +
                " where tbDeviceList.DID_Str= new.DID_Str ; " +
                " END;";

        return UpdateRecord;

    }

	public String InsertTable(String fromTableNM, String toTableNM, int startColumn){
		//Builds an INSERT ... SELECT copying the columns of fromTableNM, starting at startColumn, into toTableNM

		String SQL_Str="", columnNM="";
		int col_qty;

		// The SELECT * is run only to read column names from the cursor, which reports them even
		// when the table has no rows.
		Cursor cursor= Infos.singleton().W_db_Open("Run","SELECT  * FROM "+fromTableNM, null, mContext, true, null,"");

		col_qty=cursor.getColumnCount();

		columnNM="";
        // Columns before startColumn are skipped, and the same names are used on both sides, so
        // the target table needs columns with these names. Example: columns SN, DID_Str, FID_Str
        // with startColumn 1 give "INSERT INTO t_Trigger(DID_Str, FID_Str)  SELECT DID_Str,
        // FID_Str from t".
        for (int i=startColumn; (i <col_qty) ; i++)
		{
			// The last column gets no trailing ", ", which keeps the list valid SQL.
			if(i==(col_qty-1))
				columnNM=columnNM+cursor.getColumnName(i);
			else
				columnNM=columnNM+cursor.getColumnName(i)+", ";
		}

		// No WHERE clause is added here; without one the INSERT would copy every row, so callers
		// append their own.
		SQL_Str="INSERT INTO "+toTableNM+"("+columnNM+
				 ")  SELECT "+columnNM+
                " from "+fromTableNM;

		cursor.close();
		return SQL_Str;
	}

	public void ScrrenTable(){
	}

	/**
	 * For each row of TableNM flagged 'I' whose DID_Str and FID_Str are both non-null, deletes the
	 * TableNM_Trigger rows with that same pair. Each delete is run with bound parameters.
	 */
	private void ScreenTriggerDB(String TableNM){
		Cursor cursor = Infos.singleton().W_db_Open("Run","select DID_Str, FID_Str from "+TableNM+" where DB_Trigger= 'I'", null, mContext, true, null,"");
		cursor.moveToFirst();

		String DID_Str, FID_Str;
		for (int i=0; (i <cursor.getCount()) ; i++)
		{
			if(cursor.getString(0)!=null && cursor.getString(1)!=null){
				DID_Str=cursor.getString(0);
				FID_Str=cursor.getString(1);
				String delete_Str=" delete from "+TableNM+"_Trigger where DID_Str = ? and FID_Str= ?";
				Infos.singleton().W_db_Open("Delete",delete_Str, new String[]{DID_Str, FID_Str}, mContext, false, null,"");
			}
			cursor.moveToNext();
		}
		cursor.close();
	}

	/**
	 * Same as ScreenTriggerDB, but matches on DID_Str together with SN_Str.
	 */
	private void ScreenTriggerDB_TempKey(String TableNM){
		Cursor cursor = Infos.singleton().W_db_Open("Run","select DID_Str, SN_Str from "+TableNM+" where DB_Trigger= 'I'", null, mContext, true, null,"");
		cursor.moveToFirst();

		String DID_Str, SN_Str;
		for (int i=0; (i <cursor.getCount()) ; i++)
		{
			if(cursor.getString(0)!=null && cursor.getString(1)!=null){
				DID_Str=cursor.getString(0);
				SN_Str=cursor.getString(1);
				String delete_Str=" delete from "+TableNM+"_Trigger where DID_Str = ? and SN_Str= ?";
				Infos.singleton().W_db_Open("Delete",delete_Str, new String[]{DID_Str, SN_Str}, mContext, false, null,"");
			}
			cursor.moveToNext();
		}
		cursor.close();
	}

	/**
	 * Same as ScreenTriggerDB, but matches on DID_Str alone, so one 'I' row clears every _Trigger
	 * row of that device.
	 */
	private void ScreenTriggerDB_DID_only(String TableNM){
		Cursor cursor = Infos.singleton().W_db_Open("Run","select DID_Str from "+TableNM+" where DB_Trigger= 'I'", null, mContext, true, null,"");
		cursor.moveToFirst();

		String DID_Str;
		for (int i=0; (i <cursor.getCount()) ; i++)
		{
			if(cursor.getString(0)!=null){
				DID_Str=cursor.getString(0);
				String delete_Str=" delete from "+TableNM+"_Trigger where DID_Str = ?";
				Infos.singleton().W_db_Open("Delete",delete_Str, new String[]{DID_Str}, mContext, false, null,"");
			}
			cursor.moveToNext();
		}
		cursor.close();
	}

}
