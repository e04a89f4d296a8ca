/*
 * Robolectric tests of the settings screen, its help and privacy pages, and language switching
 * through LanguageListActivity. The language test changes the saved choice held in LanguageUtil's
 * static state and preferences. It checks that open screens come back in German when next resumed
 * and that a new launch stays in German. It then returns to following the system, so the saved
 * choice is empty again.
 */
package com.elvadex.ear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvadex.ear.mytcpsocket.Ear;
import com.example.multilanguagedemo.LanguageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsLanguageTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsShowVersionsAndOpenHelpAndPrivacy() {
        // With the Ear instance cleared, the product version field is expected to show the loading
        // note.
        Ear.getInstance().clear();
        ActivityController<SettingActivity> setting = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity activity = setting.get();
        assertEquals("v3.1.7", text(activity, R.id.tv_ver));
        assertEquals(activity.getString(R.string.note_loading), text(activity, R.id.tv_productver));
        activity.findViewById(R.id.tv_help).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        ActivityController<NoteActivity> note = Robolectric.buildActivity(NoteActivity.class, help).setup();
        note.get().findViewById(R.id.back).performClick();
        assertTrue(note.get().isFinishing());
        note.pause().stop().destroy();
        activity.findViewById(R.id.tv_privacy).performClick();
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        ActivityController<PrivacyActivity> page = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup();
        assertEquals(activity.getString(R.string.privacy), text(page.get(), R.id.tv_content));
        // A back press is expected to finish the privacy page.
        page.get().onBackPressed();
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();
        setting.pause().stop().destroy();
    }

    private static CheckBox row(RecyclerView list, int position) {
        // Measuring and laying out the list at 2000 pixels tall binds enough rows for the
        // positions tested; without layout, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.lang_check);
    }

    @Test
    public void choosingDeutschRebuildsTheScreensInGerman() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<SettingActivity> setting = Robolectric.buildActivity(SettingActivity.class).setup();
        ActivityController<LanguageListActivity> languages = Robolectric.buildActivity(LanguageListActivity.class).setup();
        RecyclerView list = languages.get().findViewById(R.id.language_list_view);
        assertEquals(14, list.getAdapter().getItemCount());
        Set<String> labels = new HashSet<>();
        for (LocaleInfo info : LanguageListActivity.getLanguagesSupport()) {
            labels.add(info.lang);
        }
        // Fourteen rows with fourteen distinct labels means no language appears twice.
        assertEquals(14, labels.size());
        // Row 0 is the follow-system entry and is checked while no language is saved.
        assertTrue(row(list, 0).isChecked());

        // Row 5 is expected to be German: the saved choice becomes de with an empty country.
        row(list, 5).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{"de", ""}, LanguageUtil.getLanguage());
        // The controller now holds the recreated list screen, whose configuration locale is German
        // and whose row 5 is checked.
        LanguageListActivity rebuilt = languages.get();
        assertEquals(Locale.GERMAN.getLanguage(), rebuilt.getResources().getConfiguration().getLocales().get(0).getLanguage());
        RecyclerView germanList = rebuilt.findViewById(R.id.language_list_view);
        assertTrue(row(germanList, 5).isChecked());
        // The labels are read again through resources, so row 0 now shows the German name for the
        // system language.
        assertEquals("Systemsprache", LanguageListActivity.getLanguagesSupport().get(0).lang);

        languages.pause().stop().destroy();
        // Restarting the settings screen, and then the main screen, is expected to show them in
        // German.
        setting.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sprache", text(setting.get(), R.id.tv_language));
        setting.pause().stop().destroy();
        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Einstellungen", text(main.get(), R.id.img_setting));
        main.pause().stop().destroy();

        ActivityController<LoadingActivity> relaunch = Robolectric.buildActivity(LoadingActivity.class).setup();
        // A fresh LoadingActivity still uses German, so the saved choice outlives the screens that
        // set it.
        assertEquals("Systemsprache", relaunch.get().getString(R.string.language_default));
        relaunch.pause().stop().destroy();

        // Following the system saves an empty pair and reapplies the system locale, so the default
        // label reads Follow system again.
        LanguageUtil.followSystemLanguage(RuntimeEnvironment.getApplication());
        assertArrayEquals(new String[]{"", ""}, LanguageUtil.getLanguage());
        assertEquals("Follow system", RuntimeEnvironment.getApplication().getString(R.string.language_default));
    }
}
