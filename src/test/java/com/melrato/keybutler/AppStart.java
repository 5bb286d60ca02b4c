/*
 * Launches the app's launcher activity in Robolectric against a local backend replacement, follows
 * the activity it starts, and prints the visible texts of that screen and of any dialog still
 * showing over it. start() first stores the replacement's address as the backend domain and turns
 * on Bluetooth LE and the default adapter, so the launcher sees them during setup. print() and
 * collect() walk a view tree into two parallel lists, one nesting depth and one text per printed
 * line, and print them indented. The replacement is stopped in the finally block, so a failed
 * launch never leaves it running.
 */
package com.melrato.keybutler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.melrato.stub.backend.BackendReplacement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ralroRio.nfc.AppSetupActivity;

/**
 * Starts the app as a user does (README, "Start") and prints the first screen. Not one of the tests: the
 * name keeps it out of surefire's default includes; run it with mvn -q test -Dtest=AppStart.
 */
@RunWith(KeyButlerTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The port the replacement listens on is read back with port() when building the domain
		// below.
		BackendReplacement backend = BackendReplacement.start(0);
		try {
			Context app = RuntimeEnvironment.getApplication();
			// commit() writes synchronously, so the domain is stored before the launcher is built
			// and can read it.
			app.getSharedPreferences("BACKEND_DOMAIN", Context.MODE_PRIVATE).edit()
					.putString("BACKEND_DOMAIN", "http://127.0.0.1:" + backend.port()).commit();
			// the phone: BLE hardware, Bluetooth on
			shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName(app, AppSetupActivity.class.getName());
			Activity launcher = Robolectric.buildActivity(AppSetupActivity.class, launch).setup().get();
			// The launcher must start another activity during setup; otherwise next is null and
			// the print below throws.
			Intent next = shadowOf(launcher).getNextStartedActivity();
			System.out.println(launcher.getClass().getName() + " (application " + launcher.getApplication().getClass().getName()
					+ ") started " + next.getComponent().getClassName());

			// The started activity is built from the class named in the intent and receives that
			// same intent, so it sees the launcher's extras.
			Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
			// Runs the tasks posted to the main looper during setup, so that views and dialogs
			// they create are there before printing.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("The screen of " + screen.getClass().getSimpleName() + ":");
			print(screen.getWindow().getDecorView());
			// getShownDialogs also returns dialogs that were shown and later dismissed, hence the
			// isShowing check.
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing()) {
					System.out.println("Over it, a dialog:");
					print(d.getWindow().getDecorView());
				}
			}
		} finally {
			backend.stop();
		}
	}

	/** The visible texts of a view tree, one a line, indented by nesting; [ ] an edit box, [x] a checked box. */
	private static void print(View root) {
		List<Integer> depths = new ArrayList<>();
		List<String> texts = new ArrayList<>();
		collect(root, 0, depths, texts);
		// Indentation starts from the shallowest printed depth: depths 3, 4, 4 print with 2, 4 and
		// 4 spaces. With no texts, min stays at MAX_VALUE and nothing prints.
		int min = Integer.MAX_VALUE;
		for (int d : depths) {
			min = Math.min(min, d);
		}
		for (int i = 0; i < texts.size(); i++) {
			StringBuilder indent = new StringBuilder("  ");
			for (int d = min; d < depths.get(i); d++) {
				indent.append("  ");
			}
			System.out.println(indent + texts.get(i));
		}
	}

	private static void collect(View v, int depth, List<Integer> depths, List<String> texts) {
		// isShown is false when the view or any ancestor is not visible, so a hidden subtree is
		// skipped whole.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String text = t.getText().toString();
			if (v instanceof EditText) {
				// An empty edit box shows its hint if it has one, else a space: empty with hint
				// "Email" prints "[Email]", empty without a hint prints "[ ]".
				text = "[" + (text.isEmpty() && t.getHint() != null ? t.getHint() : text.isEmpty() ? " " : text) + "]";
			} else if (v instanceof CompoundButton) {
				text = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + text;
			}
			// Only plain TextViews can be dropped here, since edit boxes and checkboxes always
			// carry brackets.
			if (!text.isEmpty()) {
				depths.add(depth);
				texts.add(text);
			}
		}
		// Children get depth + 1 even when the parent printed nothing, so the indent follows view
		// nesting, not printed nesting.
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), depth + 1, depths, texts);
			}
		}
	}
}
