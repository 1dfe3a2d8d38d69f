package info.quavifen.bvs;

import android.database.sqlite.SQLiteDatabase;

import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import javax.net.ssl.HttpsURLConnection;

import info.quavifen.bvs.database.DatabaseHelper;
import info.quavifen.bvs.database.DatabaseManager;
import stubserver.StubServer;

/**
 * Robolectric keeps the app's statics between tests while each test gets a new application and data
 * folder: the app-wide singletons are cleared and NLV is started again before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected NLV app;
    protected StubServer server;

    @Before
    public void freshApp() throws Exception {
        // The field is private and static, so it is cleared by reflection; getInstance then builds
        // a manager for this test's application.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        NLV.database = null;
        NLV.pendingTask = null;
        app = (NLV) RuntimeEnvironment.getApplication();
        // onCreate runs after the statics are cleared, so what it sets up is not wiped again.
        app.onCreate();
    }

    @After
    public void stopServer() {
        // server stays null in tests that never call startServer.
        if (server != null) server.stop();
    }

    /** Starts the stand-in web service on this machine, trusts its certificate and points the app's setting at it. */
    protected void startServer() {
        server = StubServer.start(0);
        // This replaces the process-wide default for every later HttpsURLConnection, and
        // stopServer does not reset it.
        HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.tls().getSocketFactory());
        // commit writes synchronously, so the host is stored before the test goes on; the static
        // is set too, since it is not read back from the preference here.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(NLV.PREF_SERVER_HOST, server.hostPort()).commit();
        NLV.serverHost = server.hostPort();
    }

    /** Installs the bundled dictionary as the install wizard does. */
    protected void installDictionary() {
        new DatabaseHelper(app).createDatabase();
    }

    protected SQLiteDatabase db() {
        return DatabaseManager.getInstance().openDatabase();
    }

    protected void closeDb() {
        DatabaseManager.getInstance().closeDatabase();
    }
}
