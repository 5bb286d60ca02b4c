/*
 * Gives a database test a context whose tables are newly made. Call open before the test first
 * touches API_DBHelper or Infos; a handle taken before the reset stays on the earlier database.
 */
package nfc.api;

import android.content.Context;

import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The app's tables in this test's application. API_DBHelper and Infos keep the context they were
 * first made with in static singletons, which outlive a Robolectric test; they are dropped here so
 * that both open this test's database.
 */
public class FreshDatabase {

	public static Context open() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		MyApp.mContext = ctx;
		for (Class<?> c : new Class<?>[] {API_DBHelper.class, Infos.class}) {
			// Both classes keep their singleton in a static field named mInstance, read here by
			// reflection.
			Field f = c.getDeclaredField("mInstance");
			f.setAccessible(true);
			// A static field is set with a null receiver; the next getInstance or singleton call
			// makes a new one on ctx.
			f.set(null, null);
		}
		// Runs after the reset, so the tables are created through the new singletons in this
		// test's database.
		new TransferDB(ctx).CreateNewTable("");
		return ctx;
	}
}
