/*
 * Plain stand-in for the phone's account service (the sign-in host in another app, reached as
 * system service "lewaaccountsystem" or by the bind action
 * "com.obvitix.server.aidl.IAccountSystemService"), which is not rebuilt here. It implements the
 * project's IAccountSystemService in memory: accounts, the phone's one session (uid and token), the
 * connected channels (kickUserL tells the others), verification codes and fetched images. send()
 * answers each request at once through the message's callback with {"code":..,"message":..,
 * "result":{..}}: 0 on success, 4 with the field on a wrong password, code or token, 6 when there
 * is no session. It checks nothing else.
 *
 * Set-up: addAccount, signIn (a sign-in made earlier on the phone); verificationCode(loginId) is
 * the code the user would read in the text or mail sent to them.
 */
package stubs;

import android.content.Intent;
import android.os.RemoteException;

import com.obvitix.server.external.aidl.IAccountSystemService;
import com.obvitix.server.external.aidl.IConnect;
import com.obvitix.server.external.data.FormData;
import com.obvitix.server.external.data.HttpBody;
import com.obvitix.server.external.data.ImageInfo;
import com.obvitix.server.external.data.InputField;
import com.obvitix.server.external.data.LewaAccessTokenRequest;
import com.obvitix.server.external.data.LewaMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class AccountService extends IAccountSystemService.Stub {

    /** The account app's package and the actions of its screens, as the intents name them. */
    public static final String HOST = "com.obvitix.account";
    public static final String ACTION_LOGIN = HOST + ".LOGIN";
    public static final String ACTION_ACCOUNT_CENTER = HOST + ".ACCOUNT_CENTER";
    public static final String ACTION_AUTHORIZE = HOST + ".AUTHORIZE";
    public static final String ACTION_OFFLINE = HOST + ".OFFLINE";

    /** The profile keys of the fields 13 to 21 a modify sends (7, the nickname, is "calias"). */
    private static final String[] KEYS = {"gender", "birthyear", "birthmonth", "birthday",
            "birthdayshow", "province", "city", "area", "signature"};

    private static class Account {
        int uid;
        String pass;
        String token;
        JSONObject profile = new JSONObject();
    }

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, IConnect> channels = new LinkedHashMap<String, IConnect>();
    private final Map<String, String> images = new HashMap<String, String>();
    private final Random random = new Random();
    private final File imageDir;
    private int nextUid = 1001;
    private int sessionUid = -1;
    private String sessionToken;

    /** imageDir: where fetched images are kept. */
    public AccountService(File imageDir) {
        this.imageDir = imageDir;
    }

    /** Creates an account; returns its uid. */
    public synchronized int addAccount(String loginId, String pass, String calias) {
        Account a = new Account();
        a.uid = nextUid++;
        a.pass = pass;
        put(a.profile, "username", loginId);
        put(a.profile, "calias", calias);
        accounts.put(loginId, a);
        return a.uid;
    }

    /** Signs loginId in on the phone, as the account app would; returns its uid. */
    public synchronized int signIn(String loginId) {
        Account a = accounts.get(loginId);
        signIn(new JSONObject(), a);
        sessionUid = a.uid;
        sessionToken = a.token;
        return a.uid;
    }

    /** The last verification code sent to loginId, or null. */
    public synchronized String verificationCode(String loginId) {
        return codes.get(loginId);
    }

    // ---- direct calls

    @Override
    public synchronized void connect(String channel, IConnect connect) {
        channels.put(channel, connect);
    }

    @Override
    public synchronized String getOpenLoginIdL(String channel, String clientid) {
        return sessionUid < 0 ? null : sessionUid + "/" + clientid;
    }

    @Override
    public synchronized boolean setLewaUidAndTokenL(String channel, int uid, String token) {
        if (account(uid) == null) return false;
        sessionUid = uid;
        sessionToken = token;
        return true;
    }

    /** Ends the session and tells every other connected channel. */
    @Override
    public boolean kickUserL(String channel) throws RemoteException {
        List<IConnect> others = new ArrayList<IConnect>();
        synchronized (this) {
            sessionUid = -1;
            sessionToken = null;
            for (Map.Entry<String, IConnect> e : channels.entrySet()) {
                if (!e.getKey().equals(channel) && e.getValue() != null) others.add(e.getValue());
            }
        }
        for (IConnect c : others) {
            c.logout();
        }
        return true;
    }

    @Override
    public synchronized int getPUIDL(String channel) {
        return sessionUid;
    }

    @Override
    public String getOpenDeviceIdL(String channel, String clientid) {
        return "device/" + clientid;
    }

    @Override
    public Intent getAccountLaunchIntentL(String channel) {
        return screen(ACTION_LOGIN, channel);
    }

    @Override
    public Intent getAccountViewIntentL(String channel) {
        return screen(ACTION_ACCOUNT_CENTER, channel);
    }

    @Override
    public Intent getAccountAuthorizeIntentL(String channel, String clientId, boolean fullScreen) {
        return screen(ACTION_AUTHORIZE, channel).putExtra("clientId", clientId)
                .putExtra("fullScreen", fullScreen);
    }

    @Override
    public Intent getOffLineIntentL(String channel) {
        return screen(ACTION_OFFLINE, channel);
    }

    @Override
    public synchronized String getSavedLewaAccountUserInfo(String channel) {
        Account a = account(sessionUid);
        return a == null ? null : a.profile.toString();
    }

    @Override
    public synchronized String getSavedLewaAccountAddress(String channel, int addressid) {
        Account a = account(sessionUid);
        return a == null ? null : address(a).toString();
    }

    @Override
    public synchronized String getSavedImagePath(String channel, String url) {
        return images.get(url);
    }

    @Override
    public synchronized List<String> getConnectedChannel(String channel) {
        return new ArrayList<String>(channels.keySet());
    }

    // ---- requests

    /** Answers the request through its callback before returning. */
    @Override
    public boolean send(String channel, LewaMessage message) throws RemoteException {
        if (message == null || message.getCallBack() == null) return false;
        LewaMessage reply = new LewaMessage();
        reply.setFunction(message.getFunction());
        synchronized (this) {
            reply.setStringData(answer(message.getFunction(), message.getStringData()));
        }
        message.getCallBack().callBack(reply);
        return true;
    }

    private String answer(String function, String data) {
        if ("setImageView".equals(function)) return fetchImage(data);

        Map<Integer, String> f = new HashMap<Integer, String>();
        if (data != null && data.startsWith("{")) {
            List<InputField> list = new FormData(data).getFieldlist();
            for (int i = 0; list != null && i < list.size(); i++) {
                f.put(list.get(i).getFieldId(), list.get(i).getFieldValue());
            }
        }
        JSONObject result = new JSONObject();
        Account a = accounts.get(f.get(1));

        if ("loginLewaAccountSystem".equals(function) || "authorizeAccountSystem".equals(function)) {
            if (a == null || a.pass == null || !a.pass.equals(f.get(3))) {
                return fail(result, "pass", "wrong account or password");
            }
            if ("authorizeAccountSystem".equals(function)) return ok(token(result, a, f.get(30)));
            return ok(signIn(result, a));

        } else if ("bindLewaAccountSystem".equals(function)) {
            // the other party's code names its user; the first bind makes an account for it
            if (f.get(29) == null || f.get(29).isEmpty()) {
                return fail(result, "access_token", "no code from the other party");
            }
            String party = f.get(28) + ":" + f.get(29);
            if (!accounts.containsKey(party)) addAccount(party, null, null);
            return ok(signIn(result, accounts.get(party)));

        } else if ("registerLewaAccountSystem".equals(function)
                || "recoverLewaAccountSystem".equals(function)) {
            if (f.get(6) == null || !f.get(6).equals(codes.get(f.get(1)))) {
                return fail(result, "code", "wrong code");
            }
            codes.remove(f.get(1));
            if (a == null) addAccount(f.get(1), f.get(3), f.get(7));
            else a.pass = f.get(3);
            return ok(result);

        } else if ("resendVerifyCode".equals(function) || "sendVerifyCode".equals(function)) {
            codes.put(f.get(1), String.format("%06d", random.nextInt(1000000)));
            return ok(result);

        } else if ("validateInput".equals(function)) {
            return ok(result);
        }

        // the rest work on the signed-in account
        if (sessionUid < 0) return reply(6, "not signed in", result);
        a = account(sessionUid);
        if (a.token == null || !a.token.equals(sessionToken)) {
            return fail(result, "token", "token expired");
        }

        if ("getLewaAccountAddress".equals(function)) {
            put(result, "info", address(a));
        } else if (function.startsWith("getLewaAccount")) {
            put(result, "info", a.profile);
        } else if ("getLewaAccessToken".equals(function)) {
            token(result, a, new LewaAccessTokenRequest(data).getClientId());
        } else if ("modifyLewaAccountPassword".equals(function)) {
            if (a.pass == null || !a.pass.equals(f.get(3))) {
                return fail(result, "pass", "wrong password");
            }
            a.pass = f.get(4);
        } else if (function.startsWith("modifyLewaAccount")) {
            for (int id : f.keySet()) {
                if (id == 7) put(a.profile, "calias", f.get(id));
                if (id >= 13 && id <= 21) put(a.profile, KEYS[id - 13], f.get(id));
            }
        }
        // logoutLewaAccountSystem: the client ends the session
        return ok(result);
    }

    private Account account(int uid) {
        for (Account a : accounts.values()) {
            if (a.uid == uid) return a;
        }
        return null;
    }

    /** A fresh token for the account; the client stores the session with setLewaUidAndTokenL. */
    private JSONObject signIn(JSONObject result, Account a) {
        a.token = UUID.randomUUID().toString();
        put(result, "uid", String.valueOf(a.uid));
        put(result, "token", a.token);
        return result;
    }

    private JSONObject token(JSONObject result, Account a, String clientId) {
        put(result, "access_token", a.token + "/" + clientId);
        put(result, "expires_in", "3600");
        return result;
    }

    private JSONObject address(Account a) {
        JSONObject info = new JSONObject();
        for (String key : new String[] {"province", "city", "area"}) {
            put(info, key, Integer.parseInt(a.profile.optString(key, "0")));
        }
        put(info, "regioninfo", new JSONArray());
        return info;
    }

    private String fetchImage(String url) {
        ImageInfo info = new ImageInfo();
        info.setImageUrl(url);
        try (InputStream in = new java.net.URL(url).openStream()) {
            File file = new File(imageDir,
                    UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)) + ".img");
            imageDir.mkdirs();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            images.put(url, file.getPath());
            info.setImagePath(file.getPath());
        } catch (Exception e) {
            // no path: the client leaves the view as it is
        }
        return info.getJSONString();
    }

    private Intent screen(String action, String channel) {
        return new Intent(action).setPackage(HOST).putExtra("channel", channel);
    }

    private String fail(JSONObject result, String key, String text) {
        put(result, key, text);
        return reply(4, "invalid input", result);
    }

    private String ok(JSONObject result) {
        return reply(0, "ok", result);
    }

    private static String reply(int code, String message, JSONObject result) {
        HttpBody body = new HttpBody();
        body.setCode(code);
        body.setMessage(message);
        body.setHttpResult(result);
        return body.getJSONString();
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
        }
    }
}
