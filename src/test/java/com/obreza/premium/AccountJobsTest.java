/*
 * Drives the login, remember-me, forgot-password and register screens as a user would, in
 * Robolectric, against a local API server. The server is restarted for every test on a fresh copy
 * of its users file. Helpers launch the manifest's launcher activity, type into fields and click
 * buttons. HTTP answers are awaited through Host, which idles the main looper until a toast or
 * view state appears. Assertions check the next started activity, the session flag, the stored
 * credentials and the endpoint counter.
 */
package com.obreza.premium;

import static com.obreza.premium.Host.await;
import static com.obreza.premium.Host.awaitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.obreza.premium.activity.ForgotPasswordActivity;
import com.obreza.premium.activity.LoginActivity;
import com.obreza.premium.activity.RegisterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;

import api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer api;

    /**
     * A fresh server per test keeps accounts made by the register test out of the other tests.
     */
    @Before
    public void startApi() throws Exception {
        api = Host.startApi();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /** The launcher activity that the manifest names, as a user starts it. */
    private LoginActivity launch() throws ClassNotFoundException {
        // Resolving the activity through the launch intent makes the tests follow whatever the
        // manifest declares. The cast fails if that activity is not LoginActivity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume, so any redirect the screen makes on start-up has
        // already happened when this returns.
        return (LoginActivity) Robolectric.buildActivity(type, launcher).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns right after the click; the HTTP answer only arrives while a caller awaits.
     */
    private LoginActivity logIn(String mail, String password, boolean remember) throws ClassNotFoundException {
        LoginActivity login = launch();
        type(login, R.id.edtEmail, mail);
        type(login, R.id.edtPassword, password);
        ((CheckBox) login.findViewById(R.id.chkReminder)).setChecked(remember);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    private static Class<?> nextStarted(Activity activity) throws ClassNotFoundException {
        // getNextStartedActivity consumes the intent, so each call sees only what was started
        // since the last call. Null means nothing was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : Class.forName(next.getComponent().getClassName());
    }

    @Test
    public void startOpensTheLoginScreenAndALoggedInSessionGoesToTheMainScreen() throws Exception {
        LoginActivity login = launch();
        assertEquals(View.VISIBLE, login.findViewById(R.id.edtEmail).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
        assertNull(nextStarted(login));

        // Only the stored flag changes. Launching again must redirect to MainActivity and finish
        // the login screen.
        new SessionManager(app).setLogin(true);
        LoginActivity again = launch();
        assertEquals(MainActivity.class, nextStarted(again));
        assertTrue(again.isFinishing());
    }

    @Test
    public void logInWithAGoodPairPassesTheUnansweredLastEndpointAndOpensTheMainScreen() throws Exception {
        // Depends on the copied users file holding this pair. The welcome toast shows that the
        // answer has been handled.
        LoginActivity login = logIn("demo@example.com", "demo1234", false);
        awaitToast("Welcome, demo@example.com");
        assertEquals(MainActivity.class, nextStarted(login));
        assertTrue(new SessionManager(app).isLoggedIn());
        assertEquals("demo@example.com", PropertiesService.getEMAIL());
        assertEquals("demo1234", PropertiesService.getPASSWORD());
        // the last endpoint did not answer, so the walk went on; an answer starts it from the top again
        assertEquals(Constant.API_ENDPOINT_MULTIPLE.length,
                PreferenceManager.getDefaultSharedPreferences(app).getInt("DYNA_SERVER_LIST_COUNT", -1));
    }

    @Test
    public void logInWithAWrongPairOrAnEmptyFieldShowsWhy() throws Exception {
        LoginActivity login = logIn("demo@example.com", "wrong", false);
        awaitToast("The password is wrong.");
        assertNull(nextStarted(login));
        assertFalse(new SessionManager(app).isLoggedIn());
        // each retry is answered, however often the user retypes
        for (int shown = 2; shown <= Constant.API_ENDPOINT_MULTIPLE.length; shown++) {
            // This copy gives the lambda an effectively final value. The toast count, not the
            // text, shows that a new answer came, because the text repeats. Clicking up to the URL
            // count also checks that each answer resets the walk.
            int toasts = shown;
            login.findViewById(R.id.btnLogin).performClick();
            await(() -> ShadowToast.shownToastCount() == toasts);
            assertEquals("The password is wrong.", Host.toast());
        }

        // A single space trims to empty, so the check fails on the device and the toast is there
        // without waiting.
        type(login, R.id.edtPassword, " ");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Please enter the credentials!", Host.toast());
    }

    @Test
    public void logInWithNoEndpointAnsweringOrAServerErrorGivesTheButtonBack() throws Exception {
        // With the server stopped every URL is refused, so the walk runs down to -1 and puts the
        // counter back to the URL count.
        api.stop();
        LoginActivity login = logIn("demo@example.com", "demo1234", false);
        await(() -> login.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals(1.0f, login.findViewById(R.id.btnLogin).getAlpha(), 0);
        assertEquals(Constant.API_ENDPOINT_MULTIPLE.length,
                PreferenceManager.getDefaultSharedPreferences(app).getInt("DYNA_SERVER_LIST_COUNT", -1));
        assertNull(nextStarted(login));

        // Reassigning api lets the After hook stop this new instance too.
        api = ApiServer.start(Paths.get("no-such-users-file")); // answers 500
        login.findViewById(R.id.btnLogin).performClick();
        await(() -> login.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals(1.0f, login.findViewById(R.id.btnLogin).getAlpha(), 0);
        assertNull(nextStarted(login));
    }

    @Test
    public void rememberMeFillsInTheNextLoginScreen() throws Exception {
        // The toast is awaited so the login answer has been handled before the screen is launched
        // again.
        logIn("demo@example.com", "demo1234", true);
        awaitToast("Welcome, demo@example.com");

        LoginActivity next = launch();
        assertEquals("demo@example.com", ((EditText) next.findViewById(R.id.edtEmail)).getText().toString());
        assertEquals("demo1234", ((EditText) next.findViewById(R.id.edtPassword)).getText().toString());
        assertTrue(((CheckBox) next.findViewById(R.id.chkReminder)).isChecked());
    }

    private ForgotPasswordActivity forgot(String email) throws Exception {
        // Going through the login screen's link means the forgot screen gets the intent the app
        // itself builds.
        LoginActivity login = launch();
        login.findViewById(R.id.txtFotgotPassword).performClick();
        Intent opened = shadowOf(login).getNextStartedActivity();
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, opened).setup().get();
        type(forgot, R.id.edtEmail, email);
        forgot.findViewById(R.id.btnForgot).performClick();
        return forgot;
    }

    @Test
    public void forgotPasswordAnswersEachKindOfEmail() throws Exception {
        ForgotPasswordActivity known = forgot("demo@example.com");
        awaitToast("A link to reset your password was sent to demo@example.com");
        assertTrue(known.isFinishing());

        ForgotPasswordActivity unknown = forgot("nobody@example.com");
        awaitToast("We can't find a user with that e-mail address.");
        assertFalse(unknown.isFinishing());

        // Invalid and empty e-mails are rejected on the device, so the toast is read right after
        // the click without waiting.
        type(unknown, R.id.edtEmail, "not-an-email");
        unknown.findViewById(R.id.btnForgot).performClick();
        assertEquals("The email must be a valid email address.", Host.toast());
        type(unknown, R.id.edtEmail, "");
        unknown.findViewById(R.id.btnForgot).performClick();
        assertEquals("Please enter email address!", Host.toast());

        unknown.findViewById(R.id.txtBack).performClick();
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void registerCreatesAnAccountThatCanLogIn() throws Exception {
        LoginActivity login = launch();
        login.findViewById(R.id.txtRegister).performClick();
        Intent opened = shadowOf(login).getNextStartedActivity();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, opened).setup().get();
        type(register, R.id.edtEmail, "new@example.com");
        type(register, R.id.edtPassword, "secret99");
        register.findViewById(R.id.btnRegister).performClick();
        awaitToast("Your account was created; you can log in now.");
        assertTrue(register.isFinishing());

        // Logging in with the new pair shows that the server kept the account in its copy of the
        // users file.
        LoginActivity again = logIn("new@example.com", "secret99", false);
        awaitToast("Welcome, new@example.com");
        assertEquals(MainActivity.class, nextStarted(again));
    }

    @Test
    public void emailValidity() {
        // A missing domain and a space in the local part both fail Android's e-mail pattern.
        assertTrue(Constant.isEmailValid("a.b@example.com"));
        assertFalse(Constant.isEmailValid("a.b@"));
        assertFalse(Constant.isEmailValid("a b@example.com"));
    }
}
