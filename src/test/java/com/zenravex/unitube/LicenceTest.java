/*
 * Walks the registration flow from the navigation drawer against a local LicenceServer, whose URL
 * reaches the app through the unitube.registerUrl system property set before launch. enterKey
 * types into the latest dialog's key field and taps OK. The test checks that the drawer offers the
 * upgrade, that the upgrade sends a view intent to the pricing page, that the key dialog returns
 * after it, and that a refused key gives exactly one toast and no registration.
 */
package com.zenravex.unitube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.zenravex.unitube.tools.Utils;

import licence.LicenceServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    private LicenceServer licence;

    @After
    public void tearDown() throws Exception {
        // The property is cleared so that later tests do not reach this test's server.
        System.clearProperty("unitube.registerUrl");
        licence.close();
        AppHost.reset();
    }

    private static void enterKey(String key) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.<EditText>findViewById(R.id.edit_key).setText(key);
        dialog.findViewById(R.id.ok_button).performClick();
    }

    /**
     * Unregistered, the drawer offers the upgrade, which leads to the pricing page and back to the key
     * dialog; an empty key is ignored, and a key the licence server refuses shows its message and
     * leaves the app unregistered.
     */
    @Test
    public void upgradeLeadsToTheKeyDialogAndARefusedKeyLeavesTheAppUnregistered() throws Exception {
        licence = new LicenceServer();
        licence.start();
        // Set before the launch, so the app uses the local server.
        System.setProperty("unitube.registerUrl", licence.url());
        BottomNavigationViewActivity activity = AppHost.launch();
        Menu drawer = activity.<NavigationView>findViewById(R.id.navigationview).getMenu();
        assertTrue(drawer.findItem(R.id.upgrade).isVisible());

        drawer.performIdentifierAction(R.id.upgrade, 0);
        // OK on the upgrade dialog starts the pricing page for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        Intent pricing = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, pricing.getAction());
        // Handing back a cancelled result brings the key dialog up again, where an empty key is
        // submitted.
        shadowOf(activity).receiveResult(pricing, Activity.RESULT_CANCELED, null);
        enterKey("");

        drawer.performIdentifierAction(R.id.register, 0);
        enterKey("ABCD-1234-EFGH");
        // The expected text is read from the same refusal body the server sends, so the toast is
        // compared with the server's own message.
        String refusal = new JSONObject(LicenceServer.REFUSAL).getString("error_message");
        AppHost.waitFor(() -> refusal.equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one toast shows that the empty key produced none.
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(Utils.isRegister());
    }
}
