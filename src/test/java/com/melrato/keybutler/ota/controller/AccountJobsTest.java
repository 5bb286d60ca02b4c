/*
 * Drives each account job through the app's own screens against the backend replacement held by
 * AppFixture, then checks the result in the app's local state (Infos, the tbSecurity and tbParam
 * tables) and on the replacement through its account search and sign-in endpoints. Each test gets
 * a fresh fixture, started in setUp and stopped in tearDown. The private helpers wrap the
 * recurring steps: typing into the register screen, waiting for a dialog title, opening the
 * Personal screen and querying the database. Most steps click a view and then wait on a condition,
 * because the jobs finish asynchronously.
 */
package com.melrato.keybutler.ota.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.AppFixture;
import com.melrato.keybutler.KeyButlerTestRunner;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.keybutler.ota.storage.Infos;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** The account jobs, each from the screen where a user starts it, against the backend replacement. */
@RunWith(KeyButlerTestRunner.class)
public class AccountJobsTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own fixture and no
     * app state carries over.
     */
    private final AppFixture app = new AppFixture();

    @Before
    public void setUp() throws Exception {
        app.start();
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    @Test
    public void firstStartMakesTheTablesAndKeysThenShowsTheRegisterScreen() {
        // The app's first start must already have written the tbSecurity row, so the test reads
        // its four key columns without registering.
        Cursor c = query("SELECT FID, AID, SID, SFID FROM tbSecurity");
        assertTrue(c.moveToFirst());
        // Indexes 0 to 3 follow the SELECT order FID, AID, SID, SFID, and each column must hold a
        // blob.
        for (int i = 0; i < 4; i++)
            assertNotNull(c.getBlob(i));
        c.close();
        assertTrue(app.fragment("RegisterInfoFragment").isVisible());
        // The bottom tab bar stays hidden while the register screen is up.
        assertEquals(View.GONE, app.main.findViewById(R.id.ll_bottom).getVisibility());
    }

    @Test
    public void registersWithTheMailedCodeAfterAWrongOne() throws Exception {
        app.openValidation("new@example.com", "secret1");
        // Picks a code sure to differ from the mailed one: if the mail held 000000 it types
        // 111111, otherwise 000000.
        app.validate("000000".equals(app.mailedCode("new@example.com")) ? "111111" : "000000");
        awaitDialog(R.string.WrongValidationCode_title);

        // After the refusal, the real mailed code still validates and registration completes.
        app.validate(app.mailedCode("new@example.com"));
        app.await(this::tabsShow);
        assertTrue(Infos.singleton().isRegistered());
        // getLogin holds "1" once signed in; the logout test below expects "0" after logging out.
        assertEquals("1", Infos.singleton().getLogin());
        assertEquals("Tester", account("new@example.com").get("app_username").getAsString());
        // The account's RSA key, sent at validation, is 2048 bits: 294 bytes as X.509.
        assertEquals(294, Infos.singleton().getPublicKey().length);
    }

    @Test
    public void logsOutToTheRegisterScreenWhereAWrongPasswordIsRefused() throws Exception {
        app.registerAccount("new@example.com", "secret1");
        openPersonal();
        app.main.findViewById(R.id.rl_logout).performClick();
        // Confirms the logout question; the result dialog that follows is closed with its negative
        // button.
        app.tapDialog(R.id.positiveBtn);
        awaitDialog(R.string.logout_OK_title);
        app.tapDialog(R.id.negativeBtn);
        // The fragment can exist before it is resumed, so both are checked to know the register
        // screen is in front again.
        app.await(() -> app.fragment("RegisterInfoFragment") != null && app.fragment("RegisterInfoFragment").isResumed());
        assertEquals("0", Infos.singleton().getLogin());

        // A wrong password for a known account brings the wrong-password dialog, and closing it
        // leaves the form ready for the right one.
        signIn("new@example.com", "wrong");
        awaitDialog(R.string.wrong_password_title);
        app.tapDialog(R.id.negativeBtn);
        signIn("new@example.com", "secret1");
        awaitDialog(R.string.login_OK_title);
        app.tapDialog(R.id.negativeBtn);
        app.await(this::tabsShow);
    }

    @Test
    public void signsInWithThePasswordAndTheMailedCode() throws Exception {
        // The account is made directly on the replacement, not through the app, so this sign-in
        // leads to the validation screen before the tabs show.
        app.createAccount("old@example.com", "secret1", false);
        signIn("old@example.com", "secret1");
        app.await(() -> app.fragment("RegisterValidateFragment") != null && app.fragment("RegisterValidateFragment").isResumed());
        app.validate(app.mailedCode("old@example.com"));
        awaitDialog(R.string.login_OK_title);
        app.tapDialog(R.id.negativeBtn);
        app.await(this::tabsShow);
        assertEquals("1", Infos.singleton().getLogin());
        // The user name comes from the replacement's account, since nothing in this test typed it.
        assertEquals("Other", Infos.singleton().getUserName());
    }

    @Test
    public void forgotPasswordMailsAKnownAddressAndTellsOfAnUnknownOne() throws Exception {
        app.createAccount("old@example.com", "secret1", false);
        // Only the e-mail field is filled, because forgot password needs no password.
        app.await(() -> app.fragment("RegisterInfoFragment") != null);
        type(R.id.email, "old@example.com");
        info().findViewById(R.id.tv_forgot_pass).performClick();
        awaitDialog(R.string.re_password_title);
        assertNotNull(app.mailed("old@example.com", "password"));

        type(R.id.email, "nobody@example.com");
        info().findViewById(R.id.tv_forgot_pass).performClick();
        // An address the replacement does not know gets the mail-error dialog instead of a mail.
        awaitDialog(R.string.Mail_error_title);
    }

    @Test
    public void validationScreenResendsTheCodeAndGoesBackToChangeTheEmail() throws Exception {
        app.openValidation("new@example.com", "secret1");
        String first = app.mailedCode("new@example.com");
        app.fragment("RegisterValidateFragment").getView().findViewById(R.id.resend_code).performClick();
        // The resend ends in a toast with the validation_code_resend text, compared with the
        // latest toast shown.
        app.await(() -> text(R.string.validation_code_resend).equals(ShadowToast.getTextOfLatestToast()));
        // Each resend mails a new code, so the latest mailed code differs from the first.
        assertNotEquals(first, app.mailedCode("new@example.com"));

        app.fragment("RegisterValidateFragment").getView().findViewById(R.id.change_email).performClick();
        app.await(() -> app.fragment("RegisterInfoFragment") != null && app.fragment("RegisterInfoFragment").isResumed());
        assertEquals("0", Infos.singleton().getLogin());
        // Going back to change the address clears the stored Email parameter and leaves the login
        // at "0".
        assertEquals("", param("Email"));
    }

    @Test
    public void changesThePasswordThatSigningInThenTakes() throws Exception {
        app.registerAccount("new@example.com", "secret1");
        openPersonal();
        app.main.findViewById(R.id.rl_password).performClick();
        app.await(() -> app.fragment("Change_PasswordFragment") != null && app.fragment("Change_PasswordFragment").isResumed());
        View form = app.fragment("Change_PasswordFragment").getView();
        ((TextView) form.findViewById(R.id.edt_original)).setText("secret2");
        ((TextView) form.findViewById(R.id.edt_update)).setText("secret2");
        form.findViewById(R.id.btn_confirm).performClick();
        awaitDialog(R.string.ChangfePWD_OK_title);
        // The replacement answers a sign-in with a JSON body holding a token for an accepted
        // password, and with the plain text "Not valid password" for a refused one.
        assertTrue(serverSignIn("new@example.com", "secret2").contains("token"));
        assertEquals("Not valid password", serverSignIn("new@example.com", "secret1"));
    }

    @Test
    public void editsTheProfileNameLocallyAndOnTheServer() throws Exception {
        app.registerAccount("new@example.com", "secret1");
        openPersonal();
        ((TextView) app.main.findViewById(R.id.name)).setText("Renamed");
        // Runs pending main-thread work after the edit, before Save is pressed.
        app.idle();
        app.main.findViewById(R.id.rightMenuBtn).performClick();
        // The new name lands first in the local tbParam column UseNM.
        app.await(() -> "Renamed".equals(param("UseNM")));
        // The server update is a queued request, and running PendingRequestService sends it before
        // the replacement is checked.
        app.runServices(PendingRequestService.class);
        assertEquals("Renamed", account("new@example.com").get("app_username").getAsString());
    }

    @Test
    public void closingAMismatchOfThePasswordsKeepsTheRegisterScreen() throws Exception {
        app.await(() -> app.fragment("RegisterInfoFragment") != null);
        info().findViewById(R.id.tv_create_account).performClick();
        type(R.id.name, "Tester");
        type(R.id.email, "new@example.com");
        type(R.id.edt_1stPass, "secret1");
        type(R.id.edt_2ndPass, "secret2");
        info().findViewById(R.id.tv_register_next).performClick();
        // Different passwords in the two fields bring the mismatch dialog.
        awaitDialog(R.string.PWD_NoMatchCode_title);
        app.tapDialog(R.id.negativeBtn);
        // Closing that dialog leaves the register screen up, with the tabs still hidden.
        assertTrue(app.fragment("RegisterInfoFragment").isVisible());
        assertEquals(View.GONE, app.main.findViewById(R.id.ll_bottom).getVisibility());
    }

    private String text(int id) {
        return app.main.getString(id);
    }

    private void awaitDialog(int title) throws InterruptedException {
        // Compares the fixture's current dialog title with the string resource, so the wait ends
        // once that dialog shows.
        app.await(() -> text(title).equals(app.dialogTitle()));
    }

    /**
     * True once registration is over: the tab bar is visible and neither register fragment is
     * attached.
     */
    private boolean tabsShow() {
        return app.main.findViewById(R.id.ll_bottom).getVisibility() == View.VISIBLE
                && app.fragment("RegisterInfoFragment") == null && app.fragment("RegisterValidateFragment") == null;
    }

    private View info() {
        return app.fragment("RegisterInfoFragment").getView();
    }

    /** Types into a field of the register screen. */
    private void type(int id, String s) {
        ((TextView) info().findViewById(id)).setText(s);
    }

    /** The register screen's "sign in" with the e-mail and password. */
    private void signIn(String email, String password) throws InterruptedException {
        app.await(() -> app.fragment("RegisterInfoFragment") != null);
        type(R.id.email, email);
        type(R.id.edt_1stPass, password);
        info().findViewById(R.id.sign_in).performClick();
    }

    /** Settings tab, then Personal. */
    private void openPersonal() throws Exception {
        app.main.findViewById(R.id.rl_Settings).performClick();
        app.idle();
        app.main.findViewById(R.id.rl_PersonalBtn).performClick();
        app.await(() -> app.main.findViewById(R.id.rl_logout) != null);
    }

    private Cursor query(String sql) {
        // Runs the SQL through the app's own database helper on the main activity; the caller must
        // close the Cursor.
        return Infos.singleton().W_db_Open("Run", sql, null, app.main, true, null, "");
    }

    private String param(String column) {
        // The column name is concatenated into the SQL and comes only from the tests' own
        // literals; only the first row is read.
        Cursor c = query("SELECT " + column + " FROM tbParam");
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    /** The account as the replacement holds it. */
    private JsonObject account(String email) throws Exception {
        JsonObject q = new JsonObject();
        q.add("emails", new JsonArray());
        q.getAsJsonArray("emails").add(email);
        // Posts {"emails":[email]} to the search endpoint and returns the first element of its
        // accounts array; an empty array throws.
        return JsonParser.parseString(app.call("POST", "/api/account/search/", q, null)).getAsJsonObject()
                .getAsJsonArray("accounts").get(0).getAsJsonObject();
    }

    /** What the replacement answers a sign-in with. */
    private String serverSignIn(String email, String password) throws Exception {
        JsonObject o = new JsonObject();
        o.addProperty("email", email);
        o.addProperty("password", password);
        // Returns the raw body with no token, since a sign-in needs none.
        return app.call("POST", "/api/account/sign_in/", o, null);
    }
}
