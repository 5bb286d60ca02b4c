/*
 * Drives the app the way a user does, against a local backend that the fixture starts and later
 * stops. The app is reached by launching the launcher activity, building the screen it starts and
 * pumping the main looper. The app's own threads run freely, so waits poll a condition while
 * pumping the looper. Statics that would carry state from one test to the next are reset
 * reflectively whenever a new process is imitated. The flow is start, then the user steps, then
 * stop.
 */
package com.melrato.keybutler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.controller.RegisterInfoController;
import com.melrato.keybutler.ota.controller.RegisterValidateController;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.stub.backend.BackendReplacement;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import nfc.api.AccessRight;
import nfc.api.GlobalVar;
import nfc.api.TransferDB;
import nfc.api.general_fun.String_Byte;

import ralroRio.nfc.AppSetupActivity;

/**
 * The app run as a user runs it, against the backend replacement.
 * start(): starts the backend replacement on a free 127.0.0.1 port, sets up the phone (Android ID, BLE,
 *   Bluetooth on, on Wi-Fi), points the app at the replacement (preference BACKEND_DOMAIN in the
 *   preferences file BACKEND_DOMAIN, read by Infos.getBackendDomain), launches the launcher activity
 *   AppSetupActivity and builds the QuaretorMain_1 it starts (field main): the register screen.
 * registerAccount(email, password): openValidation, then validate with the mailed code; returns when the
 *   tabs show.
 * openValidation(email, password): on the register screen, "create account", a name, the e-mail and the
 *   password twice, Next; returns when the validation screen shows.
 * validate(code): on the validation screen, types the code and taps the header's Next.
 * createAccount(email, password, backup): an account made on the replacement as another phone makes it;
 *   returns what the replacement answers (uuid, token, ...).
 * call(method, path, json, token): a call to the replacement; returns the text it answers.
 * serveModels(codes): the replacement's model list (the app downloads it after a sign-in) holds these
 *   lock models.
 * mailedCode(email), mailed(email, "code" or "password"): the last one the replacement "mailed" to the
 *   address (its /stub/mail endpoint).
 * dialogTitle(): the title of the dialog shown last, if it shows; tapDialog(R.id.positiveBtn/negativeBtn).
 * runServices(cls): runs, as the system would, the started services of that IntentService class.
 * await(condition): runs the main looper until the condition holds (the app works on its own threads);
 *   idle(): runs it once. fragment(tag): the fragment shown under that tag, or null.
 * pairedLock(DID, claimed), phoneClient(DID, FID): a lock, and a phone client of it, in the app's data as
 *   pairing and a sync with the lock leave them.
 * relaunch(): the app closed and started again from its launcher (a new process), its data and the
 *   replacement kept.
 * freshInstall(): the app removed and installed again (its data gone, the replacement kept), then started.
 * stop(): stops the backend replacement.
 * start() and stop() also reset what a new process of the app starts with (newProcess: the app's
 *   singletons, which keep the first Application they meet, and the page state the jobs read).
 * A crash of any app thread fails the waiting call (the app's own handler would end the JVM).
 */
public class AppFixture {
    /**
     * Set by start(); its port feeds both the app's backend preference and every call().
     */
    public BackendReplacement backend;
    /** The app's screen (a new one when the app recreates it). */
    public QuaretorMain_1 main;
    /**
     * Kept so relaunch and freshInstall can run the screen's teardown, and so idle can read back
     * the current instance.
     */
    private ActivityController<QuaretorMain_1> controller;

    public void start() throws Exception {
        // Statics are reset before anything else, so nothing from an earlier test reaches this
        // launch.
        newProcess();
        MyApp.getLock(); // as MyApp.onCreate did, maybe through a singleton of an earlier test
        // Port 0 lets the backend choose a free port, which port() then reports.
        backend = BackendReplacement.start(0);
        Context app = RuntimeEnvironment.getApplication();
        // A phone has a 16-hex-digit Android ID (the app derives its keys from it); Robolectric has none
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c4d5e6b7a81");
        // the phone: BLE hardware, Bluetooth on, on Wi-Fi
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // commit() writes synchronously, so the setting is in place before the launch reads it.
        app.getSharedPreferences("BACKEND_DOMAIN", Context.MODE_PRIVATE).edit()
                .putString("BACKEND_DOMAIN", "http://127.0.0.1:" + backend.port()).commit();
        launch();
    }

    /** The app closed and started again from its launcher, in a new process: its data and the replacement stay. */
    public void relaunch() throws Exception {
        // The screen goes through pause, stop and destroy in the order the system uses, before the
        // statics are reset.
        controller.pause().stop().destroy();
        newProcess();
        MyApp.getLock();
        launch();
    }

    /**
     * The app removed and installed again on this phone: its databases, files and preferences gone (the
     * backend setting given again), the replacement kept; then started from its launcher.
     */
    public void freshInstall() throws Exception {
        controller.pause().stop().destroy();
        Context app = RuntimeEnvironment.getApplication();
        // Every database of the app is deleted, as an uninstall would.
        for (String db : app.databaseList())
            app.deleteDatabase(db);
        File prefs = new File(app.getDataDir(), "shared_prefs");
        // list() is null when no preferences exist yet, which gives an empty loop. Clearing
        // through getSharedPreferences also empties the preference objects the process already
        // holds, which deleting the files would not.
        for (String name : prefs.list() == null ? new String[0] : prefs.list())
            app.getSharedPreferences(name.replaceAll("\\.xml$", ""), Context.MODE_PRIVATE).edit().clear().commit();
        for (File f : app.getFilesDir().listFiles())
            f.delete();
        newProcess();
        MyApp.getLock();
        // Given again after the wipe above, so the reinstalled app still reaches the local
        // backend.
        app.getSharedPreferences("BACKEND_DOMAIN", Context.MODE_PRIVATE).edit()
                .putString("BACKEND_DOMAIN", "http://127.0.0.1:" + backend.port()).commit();
        launch();
    }

    private void launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, AppSetupActivity.class);
        // setup() runs create, start and resume; the launcher screen then decides which activity
        // to start next.
        AppSetupActivity setup = Robolectric.buildActivity(AppSetupActivity.class, launch).setup().get();
        Intent next = shadowOf(setup).getNextStartedActivity();
        // The main screen is built from the exact intent the launcher screen started, so its
        // extras carry over.
        controller = Robolectric.buildActivity(QuaretorMain_1.class, next).setup();
        // Runs work queued during launch and fills main.
        idle();
    }

    /**
     * What a new process of the app starts with, as far as the jobs read it: Robolectric gives each test a
     * new Application, but the app keeps its singletons (bound to the first Application they met, and
     * to its database), the screens it last opened and its page state in statics, which outlive a test.
     */
    private static void newProcess() throws Exception {
        // Class names are derived from source paths relative to the working directory, so the
        // tests must run from the module folder that holds both roots.
        List<String> names = new ArrayList<>();
        for (String root : new String[]{"src/main/java", "stubs"}) { // the app's classes and its stand-ins
            try (Stream<Path> walk = Files.walk(Paths.get(root))) {
                walk.filter(f -> f.toString().endsWith(".java")).forEach(f -> names.add(
                        Paths.get(root).relativize(f).toString().replace(File.separatorChar, '.').replaceAll("\\.java$", "")));
            }
        }
        for (String name : names) {
            Class<?> c;
            try {
                // The app's class loader is used so the reset reaches the same Class objects the
                // app uses, not copies loaded apart.
                c = Class.forName(name, false, Infos.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                // Names with no loadable class are skipped.
                continue; // aapt's Manifest is built from the manifest instead
            }
            for (Field field : c.getDeclaredFields()) {
                int m = field.getModifiers();
                // Only non-final statics typed as their own class or as an Activity are nulled:
                // these are singletons and kept screens. Final fields cannot be set.
                if (Modifier.isStatic(m) && !Modifier.isFinal(m)
                        && (field.getType() == c || Activity.class.isAssignableFrom(field.getType()))) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // Page and login strings are not matched by the pass above, so they are reset to their
        // new-process values by hand.
        QuaretorMain_1.StatusPage = "";
        QuaretorMain_1.NowPage = "";
        MyApp.NowState = "";
        MyApp.ClosePage = "";
        MyApp.register_nm = "";
        MyApp.register_email = "";
        GlobalVar.LoginStatus = "";
        GlobalVar.first_run = true;
    }

    public void registerAccount(String email, String password) throws Exception {
        openValidation(email, password);
        validate(mailedCode(email));
        // The tabs count as shown when the bottom bar is visible and the validation fragment has
        // gone.
        await(() -> main.findViewById(R.id.ll_bottom).getVisibility() == View.VISIBLE
                && fragment("RegisterValidateFragment") == null);
    }

    /** The register screen's "create account" with a name, the e-mail and the password twice, then Next. */
    public void openValidation(String email, String password) throws Exception {
        // instanceof is false for null too, so this also waits for the fragment to exist.
        await(() -> fragment("RegisterInfoFragment") instanceof RegisterInfoController);
        View info = fragment("RegisterInfoFragment").getView();
        info.findViewById(R.id.tv_create_account).performClick();
        ((TextView) info.findViewById(R.id.name)).setText("Tester");
        ((TextView) info.findViewById(R.id.email)).setText(email);
        ((TextView) info.findViewById(R.id.edt_1stPass)).setText(password);
        ((TextView) info.findViewById(R.id.edt_2ndPass)).setText(password);
        info.findViewById(R.id.tv_register_next).performClick();
        // Waiting for resumed, not just present, ensures validate finds the fragment's view in
        // place.
        await(() -> fragment("RegisterValidateFragment") instanceof RegisterValidateController
                && fragment("RegisterValidateFragment").isResumed());
    }

    /** On the validation screen: types the code and taps the header's Next. */
    public void validate(String code) {
        ((TextView) fragment("RegisterValidateFragment").getView().findViewById(R.id.code)).setText(code);
        // Next is the header button of the main screen, not a view of the fragment.
        main.findViewById(R.id.rightMenuBtn).performClick();
    }

    /** An account made on the replacement as another phone makes it (register, then the mailed code). */
    public JsonObject createAccount(String email, String password, boolean backup) throws Exception {
        JsonObject o = new JsonObject();
        o.addProperty("email", email);
        // Register makes the backend mail a code; the same object, still holding the e-mail, is
        // then extended for the validate call.
        call("POST", "/api/account/register/", o, null);
        o.addProperty("code", mailedCode(email));
        o.addProperty("password", password);
        o.addProperty("app_username", "Other");
        o.addProperty("backup", backup);
        o.addProperty("custom_password", true);
        return JsonParser.parseString(call("POST", "/api/account/validate/", o, null)).getAsJsonObject();
    }

    /** A call to the replacement (token may be null): the text it answers. */
    public String call(String method, String path, JsonElement body, String token) throws Exception {
        // A new connection is opened for every call.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.port() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null)
            c.setRequestProperty("Authorization", "Token " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws for statuses of 400 and above, so error bodies are read from the
        // error stream and returned as text.
        return new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(),
                StandardCharsets.UTF_8);
    }

    /**
     * The given model codes (e.g. the lock stand-in's "0102"), padded with other models to 21: the app
     * takes a list of 20 or fewer as no real download (ParamConvert.getParamList).
     */
    public void serveModels(String... codes) throws Exception {
        JsonArray list = new JsonArray();
        // At least 21 models are sent. With codes {"0102"}, entry 0 is "0102" and entries 1 to 20
        // are "2001" to "2014".
        for (int i = 0; i < Math.max(21, codes.length); i++) {
            JsonObject m = new JsonObject();
            m.addProperty("model_code_name", i < codes.length ? codes[i] : String.format("%04x", 0x2000 + i));
            m.addProperty("model_name", "Lock " + i);
            m.addProperty("manufacturer_code_name", "m");
            m.addProperty("version_major", 7);
            m.addProperty("version_minor", 0);
            m.addProperty("version_patch", 0);
            m.addProperty("start_version", "7");
            m.addProperty("end_version", "7");
            m.addProperty("ble", true);
            m.addProperty("keypad_illumination", "");
            m.addProperty("access_right", "standard");
            m.addProperty("file_url", "");
            list.add(m);
        }
        call("POST", "/stub/firmware", list, null);
    }

    public String mailedCode(String email) throws Exception {
        return mailed(email, "code");
    }

    /** The last "code" or "password" the replacement mailed to the address. */
    public String mailed(String email, String what) throws Exception {
        String value = null;
        String mails = call("GET", "/stub/mail?email=" + URLEncoder.encode(email, "UTF-8"), null, null);
        // Each match overwrites value, so the last mail in the returned array with that key wins;
        // value stays null when none has it.
        for (JsonElement m : JsonParser.parseString(mails).getAsJsonArray()) {
            if (m.getAsJsonObject().has(what))
                value = m.getAsJsonObject().get(what).getAsString();
        }
        return value;
    }

    /** Taps a button (R.id.positiveBtn, negativeBtn) of the dialog shown last. */
    public void tapDialog(int button) {
        // Expects a dialog to have been shown; the idle afterwards runs whatever the click queued.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    /**
     * Runs, as the system would, the started services of the given IntentService class; drops the
     * other started services.
     */
    public void runServices(Class<? extends IntentService> service) {
        // getNextStartedService removes each intent as it is read, so the queue is drained and
        // services of other classes are dropped unrun. Matching ones run onHandleIntent on the
        // test thread.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(service.getName()))
                Robolectric.buildIntentService(service, i).create().handleIntent().destroy();
        }
        idle();
    }

    /** The title of the dialog shown last, or null when none shows. */
    public String dialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so it counts as none only when not
        // showing.
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(R.id.titleText)).getText().toString();
    }

    /**
     * A lock as pairing leaves it in the app, written through the calls Pairing_data makes: the
     * lock's row, the admin's client row, its log table and the pairing log; claimed by the account or
     * not yet.
     */
    public void pairedLock(String DID, boolean claimed) {
        Infos infos = Infos.singleton();
        // The hex DID is used both as bytes in the rows and as text in the log table's name.
        byte[] did = String_Byte.HextoByteArray(DID);
        String FID = infos.getFid();
        long now = System.currentTimeMillis();
        // Same slot order as API_Pairing's appendDeviceList call, except that the claimed slot,
        // "0" there, takes "1" here when claimed is true.
        infos.appendDeviceList("Front door", "135790", "Tester", GlobalVar.simNum, did, new byte[] {0}, new byte[16], new byte[16],
                "", "", "", "", "", "", "1", "", "", "", "", "", "", "", "", "", "1.0.0", 0, FID, "", "", claimed ? "1" : "0", "", "", "", "",
                1, GlobalVar.MimeType, "1", 0, "", String_Byte.HextoByteArray("00112233445566778899aabbccddeeff"), "", "1", "1",
                "01:5A:C7:12", "01:5A:C7:12:34:56", "", "0", 0, "1", "tbDeviceList");
        infos.appendClientList(did, "Front door", new byte[] {0}, "Tester", "Y", "", now, "", "", "", "", "",
                String_Byte.HextoByteArray(FID), FID, "M", null, null, null, 0L, 0L, "", "", "", "1", 0, "1", "1", "0", "tbClientList");
        // The log table is created before appendLog writes into it.
        infos.W_db_Open("Create", "Create table IF not EXISTS tbLog_" + DID + TransferDB.CreateLog_sql, null,
                RuntimeEnvironment.getApplication(), false, null, "");
        infos.appendLog(now, "Tester", 11, did, FID, -1, "", "", "0", "tbLog");
    }

    /** A phone client of the lock with an all-time access right, known by its FID only, as a sync with the lock leaves it. */
    public void phoneClient(String DID, String FID) {
        // The "N" flag and the {1} serial set this client apart from the admin row written by
        // pairedLock.
        Infos.singleton().appendClientList(String_Byte.HextoByteArray(DID), "Front door", new byte[] {1}, "", "N", "",
                System.currentTimeMillis(), "", "", "", "", "", String_Byte.HextoByteArray(FID), FID, "M", null, null, null,
                0L, 0L, "", "", "", "1", 0, "1", "1", "0", "tbClientList");
        AccessRight.UpdateClientAccessText(AccessRight.Std_AccessData, null, DID, FID, new byte[] {1}, "", "");
    }

    public Fragment fragment(String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Read again after every pump, because the app may have recreated its screen.
        main = controller.get();
        // The app's screens set a default handler that ends the process on any crash: report it instead
        Thread.setDefaultUncaughtExceptionHandler(crashes);
        // The crash is never cleared, so every later idle or await in the same test keeps failing
        // with it.
        if (crash != null)
            throw new AssertionError("a thread of the app crashed", crash);
    }

    private volatile Throwable crash;
    /**
     * Written from app threads and read on the test thread, hence the volatile field.
     */
    private final Thread.UncaughtExceptionHandler crashes = (thread, e) -> crash = e;

    public void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each pump; the loop gives up after 20 s, and the 1 ms
        // sleep lets background threads make progress.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(1)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            idle();
        }
    }

    public void stop() throws Exception {
        backend.stop();
        // the app's worker threads (backup, polling, sign-up) and its services' threads end on the stopped
        // backend, not in the next test, as the process's end would stop them
        long end = System.currentTimeMillis() + 3000;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // IntentService threads are HandlerThreads, so quit() ends their loopers and lets them
            // finish.
            boolean service = t.getName().startsWith("IntentService[");
            if (service)
                ((HandlerThread) t).quit();
            // "Thread-" is the default name of unnamed threads, such as the one API_FW_Query
            // starts. All joins share one 3 s deadline. max(1, …) is needed because join(0) would
            // wait forever once the deadline has passed.
            if ((service || t.getName().startsWith("Thread-")) && t != Thread.currentThread())
                t.join(Math.max(1, end - System.currentTimeMillis()));
        }
        // Statics are reset again, so the next test begins as a new process.
        newProcess();
    }
}
