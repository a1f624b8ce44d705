/*
 * Stand-in for the phone's account service (the sign-in host that lives in another app and that
 * AccountSystemManager reaches as system service "lewaaccountsystem" or by the bind action
 * "com.obvitix.server.aidl.IAccountSystemService"), which is not rebuilt here. It implements the
 * project's IAccountSystemService and keeps everything in memory: accounts (login id, password,
 * profile), the phone's one session (uid and token, set by the clients), verification codes, the
 * regions, the connected channels and the images it fetched. send() answers each function at once
 * through the message's IRemoteCallBack with {"code":..,"message":..,"result":{..}}: 0 on success,
 * 4 with the rejected fields' texts, 6 when there is no session.
 *
 * Host-side set-up (what the account app and its server would hold): addAccount, addRegion,
 * signIn (a sign-in made earlier on the phone); verificationCode(loginId) is the code the user
 * would read in the text or mail sent to them.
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
import com.obvitix.server.external.util.LocalCheck;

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

    /** The "result" key of each field id (HttpBody reads them back). */
    private static final Map<Integer, String> KEYS = new HashMap<Integer, String>();
    static {
        String[] keys = {null, "id", "new_id", "pass", "new_pass", null, "code", "calias", null, null,
                "uid", "token", "info", "gender", "birthyear", "birthmonth", "birthday", "birthdayshow",
                "province", "city", "area", "signature"};
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] != null) KEYS.put(i, keys[i]);
        }
        KEYS.put(29, "access_token");
    }

    private static class Account {
        int uid;
        String loginId;
        String pass;
        String token;
        JSONObject profile = new JSONObject();
    }

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<Integer, List<JSONObject>> regions = new HashMap<Integer, List<JSONObject>>();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, IConnect> channels = new LinkedHashMap<String, IConnect>();
    private final Map<String, String> images = new HashMap<String, String>();
    private final String deviceId = UUID.randomUUID().toString();
    private final Random random = new Random();
    private final File imageDir;
    private int nextUid = 1001;
    private int sessionUid = -1;
    private String sessionToken;

    /** imageDir: where fetched images are kept. */
    public AccountService(File imageDir) {
        this.imageDir = imageDir;
    }

    /** Creates an account on the account server; returns its uid. */
    public synchronized int addAccount(String loginId, String pass, String calias) {
        Account a = new Account();
        a.uid = nextUid++;
        a.loginId = loginId;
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

    /** Adds a region under parent (0 for the top level). */
    public synchronized void addRegion(int parent, int id, String name) {
        JSONObject r = new JSONObject();
        put(r, "region_id", id);
        put(r, "region_name", name);
        if (!regions.containsKey(parent)) regions.put(parent, new ArrayList<JSONObject>());
        regions.get(parent).add(r);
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
        return sessionUid < 0 ? null : UUID.nameUUIDFromBytes(
                (sessionUid + "/" + clientid).getBytes(StandardCharsets.UTF_8)).toString();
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
        return UUID.nameUUIDFromBytes((deviceId + "/" + clientid).getBytes(StandardCharsets.UTF_8))
                .toString();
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
        return a == null ? null : address(a, addressid).toString();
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
        Account a;

        if ("loginLewaAccountSystem".equals(function) || "authorizeAccountSystem".equals(function)) {
            a = accounts.get(f.get(1));
            if (a == null) return fail(result, 1, "no such account");
            if (a.pass == null || !a.pass.equals(f.get(3))) return fail(result, 3, "wrong password");
            if ("authorizeAccountSystem".equals(function)) return ok(token(result, a, f.get(30)));
            return ok(signIn(result, a));

        } else if ("bindLewaAccountSystem".equals(function)) {
            // the other party's code names its user; the first bind makes an account for it
            if (isEmpty(f.get(29))) return fail(result, 29, "no code from the other party");
            String party = f.get(28) + ":" + f.get(29);
            if (!accounts.containsKey(party)) addAccount(party, null, null);
            return ok(signIn(result, accounts.get(party)));

        } else if ("registerLewaAccountSystem".equals(function)
                || "recoverLewaAccountSystem".equals(function)) {
            boolean register = "registerLewaAccountSystem".equals(function);
            a = accounts.get(f.get(1));
            if (register && a != null) error(result, 1, "already registered");
            if (!register && a == null) error(result, 1, "no such account");
            if (f.get(6) == null || !f.get(6).equals(codes.get(f.get(1)))) {
                error(result, 6, "wrong code");
            }
            check(result, f, 3);
            if (register) check(result, f, 7);
            if (result.length() > 0) return reply(4, "invalid input", result);
            codes.remove(f.get(1));
            if (register) addAccount(f.get(1), f.get(3), f.get(7));
            else a.pass = f.get(3);
            return ok(result);

        } else if ("resendVerifyCode".equals(function) || "sendVerifyCode".equals(function)) {
            int id = f.containsKey(1) ? 1 : 2;
            if (!LocalCheck.Check(f.get(id), id, null).isPass()) return fail(result, id, "invalid");
            codes.put(f.get(id), String.format("%06d", random.nextInt(1000000)));
            return ok(result);

        } else if ("validateInput".equals(function)) {
            for (int id : new int[] {1, 2, 3, 4, 6, 7}) {
                if (f.containsKey(id)) check(result, f, id);
            }
            return result.length() > 0 ? reply(4, "invalid input", result) : ok(result);
        }

        // the rest work on the signed-in account
        if (sessionUid < 0) return reply(6, "not signed in", result);
        a = account(sessionUid);
        if (a == null || sessionToken == null || !sessionToken.equals(a.token)) {
            return fail(result, 11, "token expired");
        }

        if ("logoutLewaAccountSystem".equals(function)) {
            a.token = UUID.randomUUID().toString();
            return ok(result);

        } else if (function != null && function.startsWith("getLewaAccount")
                && !"getLewaAccountAddress".equals(function)) {
            JSONObject info = a.profile;
            if (data != null) {
                // one field; the birthday comes with its parts
                info = new JSONObject();
                for (String key : "birthday".equals(data) ? new String[] {"birthyear", "birthmonth",
                        "birthday", "birthdayshow"} : new String[] {data}) {
                    put(info, key, a.profile.opt(key));
                }
            }
            put(result, "info", info);
            return ok(result);

        } else if ("getLewaAccountAddress".equals(function)) {
            put(result, "info", address(a, Integer.parseInt(data)));
            return ok(result);

        } else if ("getLewaAccessToken".equals(function)) {
            return ok(token(result, a, new LewaAccessTokenRequest(data).getClientId()));

        } else if ("modifyLewaAccountPassword".equals(function)) {
            if (a.pass == null || !a.pass.equals(f.get(3))) error(result, 3, "wrong password");
            check(result, f, 4);
            if (result.length() > 0) return reply(4, "invalid input", result);
            a.pass = f.get(4);
            a.token = UUID.randomUUID().toString();
            return ok(result);

        } else if (function != null && function.startsWith("modifyLewaAccount")) {
            for (int id : new int[] {7, 13, 14, 15, 16, 17, 18, 19, 20, 21}) {
                if (!f.containsKey(id)) continue;
                if (id == 7) check(result, f, 7);
                else if (id != 21 && !String.valueOf(f.get(id)).matches("\\d+")) {
                    error(result, id, "not a number");
                }
            }
            if (result.length() > 0) return reply(4, "invalid input", result);
            for (int id : f.keySet()) {
                if (KEYS.containsKey(id)) put(a.profile, KEYS.get(id), f.get(id));
            }
            return ok(result);
        }
        return reply(2, "unknown function " + function, result);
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
        put(result, "access_token", UUID.nameUUIDFromBytes((a.token + "/" + clientId)
                .getBytes(StandardCharsets.UTF_8)).toString());
        put(result, "expires_in", "3600");
        put(result, "refresh_token", UUID.randomUUID().toString());
        put(result, "scope", "basic");
        return result;
    }

    private JSONObject address(Account a, int parent) {
        JSONObject info = new JSONObject();
        for (String key : new String[] {"province", "city", "area"}) {
            put(info, key, Integer.parseInt(a.profile.optString(key, "0")));
        }
        put(info, "regioninfo", new JSONArray(regions.containsKey(parent) ? regions.get(parent)
                : new ArrayList<JSONObject>()));
        return info;
    }

    /** Checks the value of field id by its LocalCheck rule. */
    private void check(JSONObject result, Map<Integer, String> f, int id) {
        if (!LocalCheck.Check(f.get(id), id, null).isPass()) error(result, id, "invalid");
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

    private void error(JSONObject result, int fieldId, String text) {
        put(result, KEYS.get(fieldId), text);
    }

    private String fail(JSONObject result, int fieldId, String text) {
        error(result, fieldId, text);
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

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
