/*
 * Helpers that put an AccountService into a Robolectric application. They either set it as a named
 * service on the base context's shadow, or give it a component that the package manager resolves
 * for ACTION and that binds to the instance. In both cases they then add an account activity
 * resolving the four actions the service hands out. The two Application subclasses do this in
 * attachBaseContext, after clearing AccountSystemManager's static singleton, so a fresh manager
 * and a signed-in service exist before UpdaterApp.onCreate.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.obvitix.server.external.manager.AccountSystemManager;
import com.obvitix.updater.UpdaterApp;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Puts the account-service stand-in (stubs.AccountService) into a Robolectric run the way a phone
 * has it: as system service "lewaaccountsystem" (systemService), or as the account app's service
 * that answers the bind action (boundService); both also install the account app's screen for the
 * intents the stand-in hands out.
 *
 * A start that should find it runs with @Config(application = AccountServices.SystemServiceApp.class)
 * (or BoundServiceApp): the stand-in is registered before UpdaterApp.onCreate, with the account
 * LOGIN_ID signed in, and is the app's field {@code service}.
 */
public final class AccountServices {
    public static final String ACTION = "com.obvitix.server.aidl.IAccountSystemService";
    /**
     * The account SystemServiceApp creates and signs in; PASSWORD is stored with it.
     */
    public static final String LOGIN_ID = "13800138000";
    public static final String PASSWORD = "secret1";

    private AccountServices() {
    }

    public static AccountService newService(Context context) {
        // The service keeps its images under the app's cache folder.
        return new AccountService(new File(context.getCacheDir(), "account-images"));
    }

    public static void systemService(Application app, AccountService service) {
        ShadowContextImpl base = Shadow.extract(app.getBaseContext());
        // Sets it on the shadow of the base context, so getSystemService("lewaaccountsystem") on
        // this application returns the instance.
        base.setSystemService("lewaaccountsystem", service);
        installScreens(app);
    }

    public static void boundService(Application app, AccountService service) {
        ComponentName component = new ComponentName(AccountService.HOST,
                AccountService.HOST + ".AccountSystemService");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The component must be known to the package manager, resolve ACTION through its filter,
        // and be tied to the instance for bindService; all three steps are needed.
        pm.addServiceIfNotPresent(component);
        pm.addIntentFilterForService(component, new IntentFilter(ACTION));
        shadowOf(app).setComponentNameAndServiceForBindService(component, service);
        installScreens(app);
    }

    private static void installScreens(Application app) {
        ComponentName screen = new ComponentName(AccountService.HOST,
                AccountService.HOST + ".AccountActivity");
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AccountService.ACTION_LOGIN,
                AccountService.ACTION_ACCOUNT_CENTER, AccountService.ACTION_AUTHORIZE,
                AccountService.ACTION_OFFLINE}) {
            filter.addAction(action);
        }
        // Implicit activity intents resolve only against filters that list CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Adds the activity only once, so a second install on the same application does not fail
        // here.
        pm.addActivityIfNotPresent(screen);
        try {
            pm.addIntentFilterForActivity(screen, filter);
        } catch (Exception e) {
            // The filter call declares a checked exception; it is rethrown unchecked so callers
            // need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Drops the AccountSystemManager singleton that an earlier start in this JVM left behind (it
     * holds that start's context and service).
     */
    public static void forgetManager() {
        // Clearing the static field means the next manager lookup builds a new one for the current
        // start.
        ReflectionHelpers.setStaticField(AccountSystemManager.class, "mAccountSystemManager", null);
    }

    /** The app with the stand-in as system service, LOGIN_ID signed in. */
    public static class SystemServiceApp extends UpdaterApp {
        public AccountService service;

        @Override
        protected void attachBaseContext(Context base) {
            // super first, so the base context exists before the service is set on it.
            super.attachBaseContext(base);
            // Cleared before the service is created, so no manager from an earlier start can stay
            // in place.
            forgetManager();
            service = newService(this);
            service.addAccount(LOGIN_ID, PASSWORD, "Obvitix");
            // Signed in before register, so the service is already signed in when the app first
            // reaches it.
            service.signIn(LOGIN_ID);
            register();
        }

        /**
         * The hook BoundServiceApp overrides to choose how the service is put in place; it is
         * package-private, so only code in this package can override it.
         */
        void register() {
            systemService(this, service);
        }
    }

    /** The app with the stand-in as the bound service of the account app, LOGIN_ID signed in. */
    public static class BoundServiceApp extends SystemServiceApp {
        @Override
        void register() {
            boundService(this, service);
        }
    }
}
