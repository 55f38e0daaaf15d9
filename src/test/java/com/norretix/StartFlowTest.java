/*
 * Robolectric tests drive the app's opening screens (intro, terms info, terms, permission request,
 * login) and check preference storage and the permission checker. Each test first sets the state
 * it needs: granted permissions, a saved number, a started service or a live call. Only then does
 * it build IntroActivity or LoginActivity, so the order of those calls decides which screen opens.
 * follow steps to the next screen of the given class, and nextScreen returning null shows that
 * nothing more opened.
 */
package com.norretix;

import static com.norretix.AppHost.follow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.norretix.service.MainService;
import com.norretix.util.PermissionManager;
import com.norretix.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

/** The app's start, terms, permissions and login. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @After
    public void tearDown() {
        AppHost.tearDown();
    }

    @Test
    public void firstStartGoesThroughTermsAndPermissionsToLogin() {
        Robolectric.buildActivity(IntroActivity.class).setup();
        TermsInfoActivity info = follow(TermsInfoActivity.class);
        // the call-state reply that comes after opens nothing more
        assertNull(AppHost.nextScreen(3000));
        AppHost.db().close(); // the database was copied from the asset

        // Confirming the terms info leads to the terms screen. Permissions are granted only after
        // that, so the permission screen that follows can pass on to the login.
        info.findViewById(R.id.btn_ok_terms).performClick();
        follow(TermsActivity.class);
        AppHost.grantPermissions();
        follow(TedPermissionActivity.class);
        follow(LoginActivity.class);
    }

    /** Consent given before the terms were renewed: the terms and the login once more. */
    @Test
    public void consentFromBeforeTheRenewalGoesThroughTheTermsAgain() {
        AppHost.grantPermissions();
        // renew_update set to false marks the saved consent as older than the renewed terms. So
        // even with permissions and a number, the intro sends the user back through the terms and
        // the login.
        AppHost.signedUp("01030000002");
        PreferenceUtil.savePref(AppHost.app(), "renew_update", false);
        AppHost.service();
        Robolectric.buildActivity(IntroActivity.class).setup();
        follow(TermsInfoActivity.class).findViewById(R.id.btn_ok_terms).performClick();
        follow(TermsActivity.class);
        follow(TedPermissionActivity.class);
        follow(LoginActivity.class);
        // After the login nothing else opens.
        assertNull(AppHost.nextScreen(0));
    }

    @Test
    public void consentWithoutANumberStaysOnTheLogin() {
        AppHost.grantPermissions();
        // new String gives an empty string that is a separate instance from the literal, so the
        // intro must test for emptiness by content, not by identity.
        AppHost.signedUp(new String("")); // an empty number as read back from the disk
        AppHost.service();
        Robolectric.buildActivity(IntroActivity.class).setup();
        follow(LoginActivity.class);
        // the call-state reply that comes after opens nothing more
        assertNull(AppHost.nextScreen(3000));
    }

    @Test
    public void startRoutesByPermissionAndCallState() throws Exception {
        // No permissions are granted yet, so the intro routes to the terms. The state extra "9" is
        // the call state of a phone with no call.
        AppHost.signedUp("01030000001");
        Robolectric.buildActivity(IntroActivity.class).setup();
        Intent terms = AppHost.nextScreen(30000);
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("9", terms.getStringExtra("state"));

        // with the permissions and a waiting call, the service is started and the wait resumed
        AppHost.grantPermissions();
        MainService service = AppHost.service();
        // Placing the call beforehand leaves a live call for this number, so the intro's state
        // check finds it waiting and opens the waiting screen.
        assertEquals("suc", MainService.request("POST", "https://api.callcenter.example/was42/call/recept?phone=01030000001&x0=126.9779&y0=37.5663"));
        Robolectric.buildActivity(IntroActivity.class).setup();
        assertEquals(MainService.class.getName(), shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
        follow(WatingActivity.class);
        // The intro leaves the running service and its own intent in PreferenceUtil's static
        // fields.
        assertEquals(service, PreferenceUtil.m_Service);
        assertEquals(IntroActivity.class.getName(), PreferenceUtil.g_MainIntent.getComponent().getClassName());
    }

    @Test
    public void loginNeedsConsentThenSavesTheNumber() {
        AppHost.grantPermissions();
        TelephonyManager tm = (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM reports the number in international form. The login shows +821012345678 as
        // 01012345678, with +82 turned into a leading 0.
        shadowOf(tm).setLine1Number("+821012345678");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = login.findViewById(R.id.edit_login_phonenum);
        assertEquals("01012345678", phone.getText().toString());

        // Without the agreement box ticked, OK only shows a toast and opens no screen.
        login.findViewById(R.id.btn_login_ok).performClick();
        assertEquals("약관을 동의 해주세요.", ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.nextScreen(0));

        // Ticking the box saves personal_agree at once, before OK is pressed.
        login.findViewById(R.id.chkbox_agree).performClick();
        assertEquals(true, PreferenceUtil.getBooleanPref(login, "personal_agree"));
        phone.setText("01099998888");
        login.findViewById(R.id.btn_login_ok).performClick();
        assertEquals("01099998888", PreferenceUtil.getStringPref(login, "user_phone_num"));
        Intent next = AppHost.nextScreen(0);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // With no location known yet, the main screen gets zero coordinates and 999999 as its
        // third field.
        assertEquals("0.0/0.0/999999", next.getStringExtra("nowLocations"));
    }

    @Test
    public void stringSetIsSavedWithItsValues() {
        // A string set is written under the shared PREFERENCES_NAME file and read straight from
        // it, so both values must survive.
        PreferenceUtil.savePref(AppHost.app(), "places", new HashSet<>(Arrays.asList("서울역", "강남역")));
        assertEquals(new HashSet<>(Arrays.asList("서울역", "강남역")),
                AppHost.app().getSharedPreferences(PreferenceUtil.PREFERENCES_NAME, Context.MODE_PRIVATE).getStringSet("places", null));
    }

    @Test
    public void permissionManagerAsksOnlyForTheMissingPermissions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        String[] both = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

        // Coarse location is granted but fine is not, so the check returns -1 and requests only
        // the missing fine permission.
        assertEquals(-1, PermissionManager.getInstance(activity).checkPermissions(7, both));
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Once both are granted, the array check and the single check each return 0.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(0, PermissionManager.getInstance(activity).checkPermissions(7, both));
        assertEquals(0, PermissionManager.getInstance(activity).checkPermission(7, Manifest.permission.ACCESS_FINE_LOCATION));
    }
}
