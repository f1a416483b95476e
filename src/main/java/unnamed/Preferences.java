package unnamed;

import javax.microedition.rms.RecordStore;

//=============================================================================
//	Preferences — saved settings, one record a setting; the record id is
//	the setting's id.
//=============================================================================
public final class Preferences {
	private static final String	STORE	= "prefs";

	//--- Saved value; a missing record throws or gives null ---
	public static String get(int id) throws Exception {
		// The store is created when missing, so a first get() throws from getRecord; an empty
		// record gives null bytes.
		RecordStore rs = RecordStore.openRecordStore(STORE, true);
		try {
			return new String(rs.getRecord(id));
		} finally {
			rs.closeRecordStore();
		}
	}

	//--- Save a value, adding empty records up to its id ---
	public static void set(int id, String v) {
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			while (rs.getNextRecordID() <= id) rs.addRecord(null, 0, 0);
			byte[] b = v.getBytes();
			rs.setRecord(id, b, 0, b.length);
			rs.closeRecordStore();
		} catch (Exception ex) {
			System.out.println("Problem saving setting");
		}
	}
}
