/*
 * Shows the calculator's settings screen and keeps Android SharedPreferences and the CalcCore
 * preference store in step. onResume pushes a separate, cleared core context for the screen, and
 * onPause pops it and restores the main one. Every change passes through CCPref.Write, which
 * stores the value in the current core context and again in the main context. saveContext then
 * persists the main context as Base64 strings under "context0", "context1" and so on, and
 * restoreContext reads them back. Numeric and unit preferences open NumberSettingsActivity with
 * request code 5 and refresh their summary on return; the screen also offers factory reset and
 * legacy-account create and delete dialogs.
 */
package com.zenvavo.laurene.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;

import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.data.Settings;
import com.zenvavo.laurene.LaureneApplication;
import com.zenvavo.laurene.R;
import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene.data.UnitModel;
import com.zenvavo.laurene.util.Helper;

import java.nio.ByteBuffer;

public class SettingsActivity extends PreferenceActivity {

    /**
     * Request codes for the two legacy-account activities; the number editor uses the literal 5
     * instead.
     */
    protected static final class RequestCode {
        public static final int LEGACY_ACCOUNT_CREATED = 9006;
        public static final int LEGACY_ACCOUNT_DELETION = 9004;
    }

    /**
     * Snapshot of one core preference: type comes from CalcCore.readPreferences, where -1 is
     * unknown, 3 and 4 are numeric and 4 is also a toggle, and the buffer is allocated by CalcCore
     * for each instance.
     */
    public static class CCPref {
        /**
         * Keypad layout for NumberSettingsActivity; it stays 0 until updateViewFromType runs.
         */
        public int view = 0;
        public String action;
        public int type;
        final ByteBuffer buffer = CalcCore.allocatePreference();
        public int value;
        public UnitModel um;

        /**
         * Reads with the third argument true; numeric types then get value from the buffer, and
         * all other types get a fresh UnitModel instead, so um is null for numeric prefs.
         */
        public CCPref (String action) {
            this.action=action;
            this.type = CalcCore.readPreferences(action, this.buffer, true);
            if (this.isNumber()) {
                this.value = CalcCore.readPreferenceInt(buffer);
            } else {
                this.um = new UnitModel();
            }
            this.updateViewFromType(type);
        }

        /**
         * Maps type to layout: 5 gives view 2, 6 gives view 3, and every other type, including -1,
         * 3 and 4, gives view 1.
         */
        private int updateViewFromType(int type) {
            switch (type) {
                case 5:
                    view=2;
                    break;
                case 6:
                    view=3;
                    break;
                default:
                    view=1;
            }
            return view;

        }

        /**
         * Bare constructor used by Write, which fills action, um and type itself without the
         * reading constructor's side effects.
         */
        public CCPref() {

        }

        /**
         * Reads the preference with false, stores value only for numeric types, writes the buffer
         * back to the current core context and then to the main context, and persists; it returns
         * null if the core write fails.
         */
        public static CCPref Write(Context context, String action, int value) {
            CCPref pref = new CCPref();
            pref.action = action;
            pref.um = new UnitModel();
            pref.type = CalcCore.readPreferences(pref.action, pref.buffer, false);

            LaureneApplication application = (LaureneApplication) context.getApplicationContext();

            // An unknown TrigMode re-initialises the core, value 1 with Init(2) and any other
            // value with Init(0), and saves and persists before the normal write below.
            if (pref.isUnknown() && action.equals("TrigMode")) {
                //legacy setting time.
                if (value==1) {
                    CalcCore.Init(2);
                } else {
                    CalcCore.Init(0);
                }
                application.getMainCCContext().save();
                saveContext(application.getBaseContext());
            }

            if (pref.isNumber()) {
                CalcCore.setPreference(pref.buffer, value);
            } else {
                // Non-numeric types are written back with the buffer exactly as readPreferences
                // left it; only view is recomputed.
                pref.updateViewFromType(pref.type);
            }
            // On failure nothing reaches the main context or SharedPreferences.
            if (!CalcCore.writePreferences(pref.action, pref.buffer))
                return null;

            // Written again into the main context, since onResume pushed a separate settings
            // context. The main context is what saveContext exports.
            application.getMainCCContext().writePreferences(action, pref.buffer);
            saveContext(application.getBaseContext());
            return pref;
        }
        public boolean isUnknown() {
            return (this.type==-1);
        }
        /**
         * Type 4 counts as both number and toggle, so callers must test isToggle before isNumber
         * to treat it as a toggle.
         */
        public boolean isNumber() {
            return this.type==3 || this.type==4;
        }
        public boolean isToggle() {
            return this.type==4;
        }
    }

    private void onDoneClick(View view) {
        finish();
    }

    private void onAddLegacyAccessConfirmed(DialogInterface dialog, int which) {
        startLegacyAccessSignIn();
    }

    private void onDeleteLegacyAccessConfirmed(DialogInterface dialog, int which) {
        launchLegacyAccessDeletion();
    }

    /**
     * TotalReset runs first so setDefaultPrefs copies the reset core values into
     * SharedPreferences, then saveContext persists the reset main context before closing.
     */
    private void onFactoryResetConfirmed(DialogInterface dialog, int button) {
        CalcCore.TotalReset();
        setDefaultPrefs(getBaseContext(), false);
        saveContext(getBaseContext());
        finish();
    }

    /**
     * Returning false from these click handlers leaves the preference's default click handling in
     * place; the dialog does the real work.
     */
    private boolean onResetPreferenceClick(Preference preference) {
        showFactoryResetDialog();
        return false;
    }

    private boolean onDeleteLegacyAccessPreferenceClick(Preference preference) {
        showDeleteLegacyAccessDialog();
        return false;
    }

    private boolean onCreateLegacyAccessPreferenceClick(Preference preference) {
        showCreateLegacyAccessDialog();
        return false;
    }

    /**
     * List values are stored as index strings: a newValue of "2" writes 2 to the core and shows
     * entries[2] as the summary. Returning true lets the list keep the new value.
     */
    private boolean onListPreferenceChanged(String key, Preference preference, Object newValue) {
        int index = Integer.parseInt((String) newValue);
        CCPref.Write(getBaseContext(), key, index);
        ListPreference list = (ListPreference)preference;
        preference.setSummary(list.getEntries()[index]);

        return true;
    }

    /**
     * Rebuilds the main core context from the "context"+i strings written by saveContext. It
     * changes nothing if any part fails to decode or its length differs from the current export's
     * part, so a partial or stale save is ignored.
     */
    public static void restoreContext(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);


        CalcCore.Context curcontext = ((LaureneApplication) context.getApplicationContext()).getMainCCContext();
        // The current export is used only for the number of parts and their expected lengths; a
        // missing key reads as an empty string.
        byte[][] base = curcontext.exportContext();
        int len = base.length;
        byte[][] result = new byte[len][];
        byte[] part;
        int i;
        String encoded;
        for (i = 0; i < len; i++) {
            encoded = preferences.getString("context" + String.valueOf(i), "");
            try {
                part=Base64.decode(encoded, Base64.DEFAULT);
            } catch (Exception e) {
                return;
            }
            if (part.length != base[i].length)
                return;
            result[i] = part;

        }

        int mode = context.getResources().getInteger(R.integer.calculator_model);
        // The data is loaded first and then reset and restored with the calculator model read from
        // resources.
        curcontext.updatewithdata(result);
        curcontext.resetAndRestore(mode);
    }

    /**
     * A checkbox maps true to 1 and false to 0. LegacyMode and FastFractionsMode exclude each
     * other: turning one on unchecks the other and writes 0 for it, while turning one off leaves
     * the other alone.
     */
    private boolean onCheckBoxPreferenceChanged(String key,PreferenceScreen prefSet, Preference preference, Object newValue ) {
        Boolean val = ((Boolean)newValue);
        int index = 0;
        if (val) {index =1; }
        CCPref.Write(getBaseContext(), key, index);
        if (val) {
            if (key.equals("LegacyMode")) {

                CheckBoxPreference fastFractionsMode = (CheckBoxPreference) prefSet.findPreference("FastFractionsMode");
                fastFractionsMode.setChecked(false);
                CCPref.Write(getBaseContext(), "FastFractionsMode", 0);
            } else
            if (key.equals("FastFractionsMode")) {

                CheckBoxPreference legacyMode = (CheckBoxPreference) prefSet.findPreference("LegacyMode");
                legacyMode.setChecked(false);
                CCPref.Write(getBaseContext(), "LegacyMode", 0);
            }
        }
        return true;
    }

    /**
     * Saves the main context, exports it and stores each part as Base64 under "context0",
     * "context1" and so on. apply writes asynchronously; restoreContext expects the same part
     * count and lengths.
     */
    public static void saveContext(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        CalcCore.Context curcontext = ((LaureneApplication) context.getApplicationContext()).getMainCCContext();
        curcontext.save();
        byte[][] result = curcontext.exportContext();

        String encoded;
        SharedPreferences.Editor editor = preferences.edit();

        int i;

        for (i=0;i<result.length;i++) {
            encoded = Base64.encodeToString(result[i], Base64.DEFAULT);
            editor.putString("context"+String.valueOf(i), encoded);
        }
        editor.apply();
    }

    /**
     * Copies core values into SharedPreferences so the widgets show what the core holds. XML
     * defaults go in first only for keys never set, every stored key is then overwritten from the
     * core, and the final call with readAgain true re-applies defaults from the XML.
     */
    public static void setDefaultPrefs(Context context, boolean off) {
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();


        for(String key: sharedPref.getAll().keySet()){
            SettingsActivity.CCPref ref = new SettingsActivity.CCPref(key);
            // A toggle becomes a boolean, true only when its value is 1, while other numeric prefs
            // become strings, as ListPreference stores them. Unknown types are forced to false
            // only when off is set, and any other type is left unchanged.
            if (ref.isToggle()) {
                editor.putBoolean(key, (ref.value==1) );

            } else if (ref.isNumber()) {
                editor.putString(key, String.valueOf(ref.value));
            } else
                if (ref.isUnknown() && off) {
                    editor.putBoolean(key, false );

            }
        }

        editor.apply();

        PreferenceManager.setDefaultValues(context, R.xml.preferences, true);
    }

    /**
     * Opens the number editor for this preference; returning true marks the click handled, and the
     * result arrives in onActivityResult with code 5.
     */
    private boolean onNumberPreferenceClick(Preference preference) {
        Intent numberintent = new Intent (getBaseContext(), NumberSettingsActivity.class);
        numberintent.putExtra("TITLE", preference.getTitle());
        numberintent.putExtra("KEY", preference.getKey());
        startActivityForResult(numberintent, 5);
        return true;
    }

    /**
     * Any exception while reading the stored legacy access or starting the activity is printed and
     * shown in an error alert instead of leaving the screen.
     */
    private void launchLegacyAccessDeletion() {
        try {
            Intent legacyAccessDeletionFragmentActivity =
                    ApplicationLegacyAccessDeletionActivity.newFragment(this, Settings.getInstance().getApplicationLegacyAccess(this));
            startActivityForResult(legacyAccessDeletionFragmentActivity,
                    RequestCode.LEGACY_ACCOUNT_DELETION);
        } catch (Exception e) {
            e.printStackTrace();
            Helper.showErrorAlert(this, e);
        }
    }

    private void showCreateLegacyAccessDialog() {
        DialogInterface.OnClickListener acceptClickListener = this::onAddLegacyAccessConfirmed;

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.alert_add_legacy_access_title))
                .setMessage(getString(R.string.alert_add_legacy_access_message))
                .setPositiveButton(R.string.legacy_user_terms_accept_button, acceptClickListener)
                .setNegativeButton(getString(R.string.cancel), null)
                .setCancelable(false)
                .show();
    }

    private void showDeleteLegacyAccessDialog() {
        // The from-purchase message is chosen only when the user has neither a legacy in-app
        // purchase nor a legacy install.
        boolean fromPurchase =
                !InAppPurchaseHelper.hasLegacyInAppPurchase(this) &&
                        !InAppPurchaseHelper.isLegacyInstall(this);

        new AlertDialog.Builder(this)
                .setTitle(R.string.alert_delete_legacy_access_title)
                .setMessage(fromPurchase ?
                        R.string.alert_delete_legacy_access_from_purchase_message :
                        R.string.alert_delete_legacy_access_message)
                .setPositiveButton(R.string.alert_delete_legacy_access_confirm_button,
                        this::onDeleteLegacyAccessConfirmed)
                .setNeutralButton(R.string.alert_delete_legacy_access_cancel_button, null)
                .setCancelable(false)
                .show();
    }

    private void showFactoryResetDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).
                setIcon(R.drawable.resetdialog).
                setTitle(this.getBaseContext().getString(R.string.factory_reset_dialog_title)).
                setMessage(this.getBaseContext().getString(R.string.factory_reset_dialog_message)).
                setPositiveButton(this.getBaseContext().getString(R.string.reset),
                        this::onFactoryResetConfirmed).
                setNegativeButton(this.getBaseContext().getString(R.string.cancel), null).
                create();
        alertDialog.show();
    }

    private void startLegacyAccessSignIn() {
        // A successful sign-in closes the settings screen through onActivityResult.
        startActivityForResult(new Intent(this,
                ApplicationLegacyAccessSignInActivity.class), RequestCode.LEGACY_ACCOUNT_CREATED);
    }

    /**
     * Clears and re-inflates the whole screen, so it can run again after an account deletion. When
     * the legacy-users flag is set, it keeps only the create or the delete entry, whichever fits
     * the current access, and drops the account category if that leaves it empty.
     */
    private void refreshPreferences() {
        if (getPreferenceScreen() != null) {
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            preferenceScreen.removeAll();
        }

        addPreferencesFromResource(R.xml.preferences);

        final PreferenceScreen prefSet = getPreferenceScreen();

        PreferenceGroup preferenceCategory = (PreferenceCategory) prefSet.findPreference(getString(R.string.preference_key_account_settings));
        Preference deletePreference =
                prefSet.findPreference(getString(R.string.preference_key_delete_legacy_access));
        Preference createPreference =
                prefSet.findPreference(getString(R.string.preference_key_create_legacy_access));

        if (getResources().getBoolean(R.bool.has_legacy_users)) {
            if (InAppPurchaseHelper.hasApplicationLegacyAccess(this)) {
                preferenceCategory.removePreference(createPreference);
            } else {
                preferenceCategory.removePreference(deletePreference);
            }

            if (preferenceCategory.getPreferenceCount() == 0)
                prefSet.removePreference(preferenceCategory);
        }

        // Only preferences inside top-level categories are wired; keys are matched before types,
        // so Reset and the account entries never fall into the generic branches.
        for (int i = 0; i < prefSet.getPreferenceCount(); i++) {
            Preference item = prefSet.getPreference(i);
            if (item instanceof PreferenceCategory) {
                PreferenceCategory category = (PreferenceCategory) item;
                for (int z = 0; z < category.getPreferenceCount(); z++) {
                    Preference preference = category.getPreference(z);
                    String key = preference.getKey();

                    if (key.equals("Reset")) {
                        preference.setOnPreferenceClickListener(this::onResetPreferenceClick);
                    } else if (key.equals(getString(R.string.preference_key_delete_legacy_access))) {
                        preference.setOnPreferenceClickListener(this::onDeleteLegacyAccessPreferenceClick);

                        String summary;

                        try {
                            // The delete entry shows the stored account email, or an empty summary
                            // if it can't be read.
                            summary = Settings.getInstance().getApplicationLegacyAccess(this).getEmail();
                        } catch (Exception e) {
                            e.printStackTrace();

                            summary = "";
                        }

                        preference.setSummary(summary);
                    } else if (key.equals(getString(R.string.preference_key_create_legacy_access))) {
                        preference.setOnPreferenceClickListener(this::onCreateLegacyAccessPreferenceClick);
                    } else if (preference instanceof ListPreference) {
                        ListPreference listPreference = (ListPreference) preference;
                        listPreference.setSummary(listPreference.getEntry());
                        listPreference.setOnPreferenceChangeListener(
                                (changed, newValue) -> onListPreferenceChanged(key, changed, newValue));
                    } else if (preference instanceof CheckBoxPreference) {
                        preference.setOnPreferenceChangeListener( (changed, newValue) -> onCheckBoxPreferenceChanged(
                                key, prefSet, changed, newValue));
                    } else {
                        // Any remaining preference is treated as a core number with units; its
                        // summary is UnitModel's text for argument 1.
                        CCPref ref = new CCPref(preference.getKey());
                        String summaryText = ref.um.numberWithUnitString(1);
                        //collapse repeated white spaces
                        while(summaryText.contains("  ")){
                            summaryText = summaryText.replaceAll("\\s\\s", " ");
                        }
                        preference.setSummary(summaryText);
                        preference.setOnPreferenceClickListener(this::onNumberPreferenceClick);

                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only RESULT_OK results are acted on; super is called in both branches.
        if (resultCode == RESULT_OK) {
            if (requestCode == 5) {

                //number setting dialog


                String key = data.getStringExtra("KEY");

                Preference pref = this.findPreference(key);
                SettingsActivity.CCPref ref = new SettingsActivity.CCPref(key);
                // Re-reads the edited preference so its summary shows the newly written value,
                // here without collapsing spaces.
                pref.setSummary(ref.um.numberWithUnitString(1));
            }
            else if (requestCode == RequestCode.LEGACY_ACCOUNT_DELETION) {
                refreshPreferences();
            } else if (requestCode == RequestCode.LEGACY_ACCOUNT_CREATED) {
                finish();
            }
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setDefaultPrefs(getBaseContext(), false);

        LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toolbar = inflater.inflate(R.layout.view_preferences_toolbar, null);
        // The toolbar must be the list footer before findViewById can reach its PrefsDone button.
        setListFooter(toolbar);

        findViewById(R.id.PrefsDone).setOnClickListener(this::onDoneClick);

        refreshPreferences();
    }

    /**
     * Undoes onResume's push and brings the main context back; each pause must match exactly one
     * resume push.
     */
    @Override
    protected void onPause() {
        ((LaureneApplication) getApplicationContext()).popCCContext();
        ((LaureneApplication)getApplicationContext()).getMainCCContext().restore();
        super.onPause();
    }

    @Override
    protected void onResume() {
        ((LaureneApplication) getApplicationContext()).pushContext().clear(); //settings has it's own context
        super.onResume();
    }
}
