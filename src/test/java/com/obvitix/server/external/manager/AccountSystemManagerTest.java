/*
 * Drives each public call of AccountSystemManager against the account service from stubs and
 * checks two things: what the call returns directly and the line each reply leaves in a Replies
 * log. Replies reach the handler through the main looper, so replies() idles the looper before the
 * log is read. The log keeps growing through a test, which is why later checks index into it.
 * setUp takes the service and its PUID from the application when it has them, and takes the
 * manager from getAccountSystemManager.
 */
package com.obvitix.server.external.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.obvitix.server.external.data.AddressList;
import com.obvitix.server.external.data.BaseUserInfo;
import com.obvitix.server.external.data.FormData;
import com.obvitix.server.external.data.LewaAccessToken;
import com.obvitix.server.external.data.LewaCallBackResult;
import com.obvitix.server.external.data.LewaUserInfo;
import com.obvitix.updater.UpdaterApp;
import com.obvitix.updater.configure.HttpConfigure;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.AccountService;
import stubs.AccountServices;

/**
 * Each public job of AccountSystemManager, from its call to the handler, against the account
 * service stand-in (registered as the phone's system service, LOGIN_ID signed in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AccountServices.SystemServiceApp.class)
public class AccountSystemManagerTest {
    private static final String ID = AccountServices.LOGIN_ID;
    private static final String PASS = AccountServices.PASSWORD;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private UpdaterApp app;
    private AccountService service;
    private AccountSystemManager asm;
    private int uid;
    /**
     * JUnit makes a new instance for every test method, so each test starts with an empty log.
     */
    private final Replies replies = new Replies();

    /** What the handler was told, one line a call: "function ok" or "function fail code". */
    static class Replies implements AccountResponseHandler {
        final List<String> log = new ArrayList<String>();
        /**
         * The result of the latest reply of either kind, for tests that look at its code, data or
         * error fields.
         */
        LewaCallBackResult last;

        @Override
        public void fail(String function, int code, LewaCallBackResult result) {
            log.add(function + " fail " + code);
            last = result;
        }

        @Override
        public void success(String function, LewaCallBackResult result) {
            log.add(function + " ok");
            last = result;
        }
    }

    @Before
    public void setUp() {
        app = (UpdaterApp) RuntimeEnvironment.getApplication();
        // Only the system-service applications carry a service; under a plain UpdaterApp, service
        // stays null and uid stays 0.
        if (app instanceof AccountServices.SystemServiceApp) {
            service = ((AccountServices.SystemServiceApp) app).service;
            uid = service.getPUIDL(null);
        }
        asm = AccountSystemManager.getAccountSystemManager(app);
    }

    @After
    public void forget() {
        AccountServices.forgetManager();
    }

    private List<String> replies() {
        // Runs every message queued on the main looper, which is where the manager's replies reach
        // the handler; without this, replies still queued would be missing from the log.
        shadowOf(Looper.getMainLooper()).idle();
        return replies.log;
    }

    @Test
    public void sessionCallsFollowTheSignedInAccount() throws Exception {
        assertEquals(uid, asm.getPUIDL());
        assertTrue(asm.getLewaServiceLoginStatusL());
        // The first login-status query for a cid gives 1 and a repeat for the same cid gives 0.
        // The query also stores the service's open login id for that cid under last_open_login_id
        // in the default preferences.
        assertEquals(1, asm.getLewaServiceLoginStatusL("cid"));
        assertEquals(0, asm.getLewaServiceLoginStatusL("cid"));
        assertEquals(service.getOpenLoginIdL(null, "cid"), PreferenceManager
                .getDefaultSharedPreferences(app).getString("last_open_login_id", null));
        assertEquals(service.getOpenDeviceIdL(null, "cid"), asm.getOpenDeviceIdL("cid"));

        // kickUserL signs the user out at once, seen as PUID -1 and a false status;
        // setLewaUidAndTokenL with the old uid then signs back in without a password.
        assertTrue(asm.kickUserL());
        assertEquals(-1, asm.getPUIDL());
        assertFalse(asm.getLewaServiceLoginStatusL());
        assertTrue(asm.setLewaUidAndTokenL(uid, "t0k"));
        assertEquals(uid, asm.getPUIDL());
    }

    @Test
    public void accountScreensOpenFromTheServiceIntents() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(asm.startLoginActivityForResultL(activity, 1));
        assertTrue(asm.startAccountCenterActivityForResultL(activity, 2));
        assertTrue(asm.startLoginActivityForResultL(activity, 3, "cid", true));
        assertTrue(asm.startOffLineActivityForResultL(activity, 4));

        // The shadow hands back the started intents newest first, so the actions come in the
        // reverse of the calls: offline, authorize (the call with a cid), account center, login.
        ShadowActivity shadow = shadowOf(activity);
        for (String action : new String[] {AccountService.ACTION_OFFLINE,
                AccountService.ACTION_AUTHORIZE, AccountService.ACTION_ACCOUNT_CENTER,
                AccountService.ACTION_LOGIN}) {
            assertEquals(action, shadow.getNextStartedActivityForResult().intent.getAction());
        }
    }

    @Test
    public void loginSignsInAndLogoutSignsOut() {
        // Signs out first so that the login has real work to do; PUID back at uid then shows it
        // signed in as LOGIN_ID.
        asm.kickUserL();
        assertTrue(asm.loginLewaAccountSystem(ID, PASS, replies));
        assertEquals(Arrays.asList("loginLewaAccountSystem ok"), replies());
        assertEquals(uid, asm.getPUIDL());

        assertTrue(asm.logoutLewaAccountSystem(replies));
        // Index 1, because the login's line is still at index 0.
        assertEquals("logoutLewaAccountSystem ok", replies().get(1));
        assertEquals(-1, asm.getPUIDL());
    }

    @Test
    public void lewaCallBackPostsEachResultAsMessage9999() {
        final List<LewaCallBackResult> posted = new ArrayList<LewaCallBackResult>();
        // LewaCallBack turns each reply into a message whose what is 9999 and whose obj is the
        // LewaCallBackResult, posted to the handler it was given; the four calls therefore give
        // four messages in call order.
        LewaCallBack callBack = new LewaCallBack(app, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 9999) posted.add((LewaCallBackResult) msg.obj);
            }
        });
        asm.kickUserL();
        asm.loginLewaAccountSystem(ID, PASS, callBack);
        // Delivers the login's reply so that the sign-in is checked before the next calls.
        replies();
        assertEquals(uid, asm.getPUIDL());
        asm.getLewaAccessToken("app1", callBack);
        asm.getLewaAccountUserInfo(callBack);
        asm.logoutLewaAccountSystem(callBack);
        replies();
        assertEquals(-1, asm.getPUIDL());

        // Code 0 marks success; index 1 holds the access token, 2 the user info and 3 the logout.
        assertEquals(4, posted.size());
        assertEquals("loginLewaAccountSystem", posted.get(0).getFunction());
        assertEquals(0, posted.get(0).getCode());
        assertNotNull(((LewaAccessToken) posted.get(1).getData()).getAccess_token());
        assertEquals("Obvitix", ((BaseUserInfo) posted.get(2).getData()).getCalias());
        assertEquals(0, posted.get(3).getCode());
    }

    @Test
    public void thirdPartyBindSignsInItsOwnAccount() {
        asm.kickUserL();
        // A party code signs in a separate account, seen as a PUID above the signed-in one; the
        // second call's party code is refused with code 4 and an entry for error field 29.
        asm.bindLewaAccountSystem("10", "partyCode", replies);
        assertEquals(Arrays.asList("bindLewaAccountSystem ok"), replies());
        assertTrue(asm.getPUIDL() > uid);

        asm.bindLewaAccountSystem("10", "", replies);
        assertEquals("bindLewaAccountSystem fail 4", replies().get(1));
        assertNotNull(replies.last.getErrorFields().get(29));
    }

    @Test
    public void authorizeAndAccessTokenGiveTokens() {
        asm.authorizeAccountSystem(ID, PASS, "app1", "com.other.app", replies);
        asm.getLewaAccessToken("app1", replies);
        List<String> log = replies();
        assertEquals(Arrays.asList("authorizeAccountSystem ok", "getLewaAccessToken ok"), log);
        // replies.last is the getLewaAccessToken reply, the later of the two calls.
        LewaAccessToken token = (LewaAccessToken) replies.last.getData();
        assertNotNull(token.getAccess_token());
        assertEquals("3600", token.getExpires_in());
    }

    @Test
    public void profileReadsAndChanges() throws Exception {
        // Three of the four changes are checked on the service's saved user info below; the
        // nickname is read back through getLewaAccountUserInfo instead.
        asm.modifyLewaAccountNickname("Robert", replies);
        asm.modifyLewaAccountGender(1, replies);
        asm.modifyLewaAccountBirthday(1990, 5, 7, 1, replies);
        asm.modifyLewaAccountSignature("hello", replies);
        assertEquals(Arrays.asList("modifyLewaAccountNickname ok", "modifyLewaAccountGender ok",
                "modifyLewaAccountBirthday ok", "modifyLewaAccountSignature ok"), replies());
        LewaUserInfo saved = new LewaUserInfo(service.getSavedLewaAccountUserInfo(null));
        assertEquals("1", saved.getGender());
        assertEquals("1990", saved.getBirthyear());
        assertEquals("hello", saved.getSignature());

        // getLewaAccountUserInfo also returns the info directly, while getLewaAccountNickName
        // returns null and gives its result only through the handler.
        assertEquals("Robert", asm.getLewaAccountUserInfo(replies).getCalias());
        assertNull(asm.getLewaAccountNickName(replies));
        asm.getLewaAccountGender(replies);
        asm.getLewaAccountBirthday(replies);
        asm.getLewaAccountSignature(replies);
        // Entries 0 to 3 are the four changes, so the five reads are entries 4 to 8.
        List<String> log = replies();
        assertEquals(Arrays.asList("getLewaAccountUserInfo ok", "getLewaAccountNickName ok",
                "getLewaAccountGender ok", "getLewaAccountBirthday ok",
                "getLewaAccountSignature ok"), log.subList(4, 9));

        // a new password ends the session; it then signs in
        asm.modifyLewaAccountPassword(PASS, "secret2", replies);
        // This is entry 9; the password change signs the account out, and the next login must use
        // the new password.
        assertEquals("modifyLewaAccountPassword ok", replies().get(9));
        assertEquals(-1, asm.getPUIDL());
        asm.loginLewaAccountSystem(ID, "secret2", replies);
        assertEquals("loginLewaAccountSystem ok", replies().get(10));
    }

    @Test
    public void addressGivesTheChosenCity() {
        asm.modifyLewaAccountCity(2, 20, 0, replies);
        // The city is the second argument; getLewaAccountAddress returns the AddressList directly
        // and also hands it to the handler as data.
        assertEquals(20, asm.getLewaAccountAddress(0, replies).getCity());
        assertEquals(Arrays.asList("modifyLewaAccountCity ok", "getLewaAccountAddress ok"), replies());
        assertEquals(20, ((AddressList) replies.last.getData()).getCity());
    }

    @Test
    public void registerRecoverAndCodes() {
        FormData fd = new FormData();
        // Field 1 carries the address the code is sent to; the same form is reused below for
        // validateInput.
        fd.addField(1, "a@b.com");
        asm.sendVerifyCode(fd, replies);
        // The looper runs after each send so that the service has issued a code before
        // verificationCode reads it.
        replies();
        asm.registerLewaAccountSystem("a@b.com", service.verificationCode("a@b.com"), "secret2",
                "Bob", replies);
        // resendVerifyCode issues a fresh code, which recoverLewaAccountSystem uses to set a new
        // password; the login with that password proves it took.
        asm.resendVerifyCode("a@b.com", 2, replies);
        replies();
        asm.recoverLewaAccountSystem("a@b.com", service.verificationCode("a@b.com"), "secret3",
                replies);
        asm.loginLewaAccountSystem("a@b.com", "secret3", replies);
        assertEquals(Arrays.asList("sendVerifyCode ok", "registerLewaAccountSystem ok",
                "resendVerifyCode ok", "recoverLewaAccountSystem ok", "loginLewaAccountSystem ok"),
                replies());

        asm.validateInput(fd, replies);
        // Registering with a code the service did not send fails with code 4, and the error fields
        // name only field 6.
        asm.registerLewaAccountSystem("c@d.com", "000000", "secret2", "Cy", replies);
        assertEquals(Arrays.asList("validateInput ok", "registerLewaAccountSystem fail 4"),
                replies().subList(5, 7));
        assertEquals("[6]", replies.last.getErrorFields().keySet().toString());
    }

    @Test
    public void avatarIsFetchedOnceThenTakenFromTheCache() throws Exception {
        File png = folder.newFile("a.png");
        // A real 4x4 PNG on disk, loaded through its file URL, so the avatar is decoded without
        // any network.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        String url = png.toURI().toString();

        ImageView first = new ImageView(app);
        // The first call has no cached copy: it returns null and sets the drawable only once the
        // looper runs.
        assertNull(asm.setImageView(url, first, replies));
        replies();
        assertNotNull(first.getDrawable());

        ImageView second = new ImageView(app);
        // The second call finds the cached file: it returns the path from getSavedImagePath, sets
        // the drawable at once and sends no reply.
        assertEquals(service.getSavedImagePath(null, url), asm.setImageView(url, second, replies));
        assertNotNull(second.getDrawable());
        assertTrue(replies().isEmpty());

        // a callback destroyed before its image reply runs drops it
        LewaCallBack callBack = new LewaCallBack(app, new Handler(Looper.getMainLooper()));
        ImageView third = new ImageView(app);
        asm.setImageView(url, third, callBack);
        callBack.destroy();
        replies();
        assertNull(third.getDrawable());
    }

    @Test
    @Config(application = AccountServices.BoundServiceApp.class)
    public void boundServiceListsTheChannelAndPushesLogout() throws Exception {
        // The same checks run twice, once with the service reached by binding and once with it
        // registered as a system service.
        listsTheChannelAndPushesLogout();
    }

    @Test
    public void systemServiceListsTheChannelAndPushesLogout() throws Exception {
        listsTheChannelAndPushesLogout();
    }

    private void listsTheChannelAndPushesLogout() throws Exception {
        assertTrue(asm.isLocalServerConnected());
        assertEquals(Arrays.asList(app.getPackageName()), asm.getConnectedChannel());

        final boolean[] loggedOut = {false};
        asm.setLogoutListener(new AccountSystemManager.LogoutListener() {
            @Override
            public void logout() {
                loggedOut[0] = true;
            }
        });
        // A kick issued on the service's side for another package still reaches this manager with
        // no looper run in between: the listener fires and the PUID drops to -1.
        service.kickUserL("com.other.app");
        assertTrue(loggedOut[0]);
        assertEquals(-1, asm.getPUIDL());
    }

    // ---- error paths

    @Test
    @Config(application = UpdaterApp.class)
    public void withoutTheServiceEveryCallGivesNothing() {
        // The application here has no account service, and the manager is fetched again after
        // forgetManager so that it is made for this application.
        AccountServices.forgetManager();
        asm = AccountSystemManager.getAccountSystemManager(app);
        assertFalse(asm.isLocalServerConnected());
        assertEquals(-1, asm.getPUIDL());
        // Every call refuses at once, giving false, null or -1, with no reply to the handler and
        // no puid in the update URL parameters.
        assertFalse(asm.loginLewaAccountSystem(ID, PASS, replies));
        assertNull(asm.getLewaAccountUserInfo(replies));
        assertNull(asm.getConnectedChannel());
        assertTrue(replies().isEmpty());
        assertFalse(HttpConfigure.getUrlParms(app).containsKey("puid"));
        // nothing was bound, so nothing is unbound (a phone throws for an unknown connection)
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        asm.freeAccountSystemManager();
    }

    @Test
    public void wrongPasswordFails() {
        asm.kickUserL();
        // A wrong password fails with code 4 and leaves the user signed out.
        asm.loginLewaAccountSystem(ID, "wrong1", replies);
        assertEquals(Arrays.asList("loginLewaAccountSystem fail 4"), replies());
        assertEquals(-1, asm.getPUIDL());
    }

    @Test
    public void lostSessionIsReportedAs101AndKicksTheUser() {
        // code 4 on the token: a session the server no longer knows
        asm.setLewaUidAndTokenL(uid, "stale");
        // The handler sees 101, while the result keeps the service's own code 4, and the manager
        // signs the user out.
        asm.getLewaAccountUserInfo(replies);
        assertEquals(Arrays.asList("getLewaAccountUserInfo fail 101"), replies());
        assertEquals(4, replies.last.getCode());
        assertEquals(-1, asm.getPUIDL());

        // code 6: no session at all; logout then counts as done
        asm.getLewaAccountNickName(replies);
        // These are entries 1 to 3, since entry 0 is the user-info failure above.
        asm.logoutLewaAccountSystem(replies);
        asm.modifyLewaAccountNickname("Al", replies);
        assertEquals(Arrays.asList("getLewaAccountNickName fail 101", "logoutLewaAccountSystem ok",
                "modifyLewaAccountNickname fail 101"), replies().subList(1, 4));
        assertEquals(6, replies.last.getCode());

        // code 4 on another field stays 4 with the field
        asm.loginLewaAccountSystem(ID, PASS, replies);
        replies();
        asm.modifyLewaAccountPassword("wrong1", "secret2", replies);
        // The error names field 3 and the handler code stays 4, so the session survives and the
        // PUID is still uid.
        assertEquals("modifyLewaAccountPassword fail 4", replies().get(5));
        assertEquals("[3]", replies.last.getErrorFields().keySet().toString());
        assertEquals(uid, asm.getPUIDL());
    }
}
