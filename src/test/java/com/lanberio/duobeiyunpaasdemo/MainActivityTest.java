/*
 * Robolectric tests that drive MainActivity through its views. Each test builds an activity with
 * open(), types into the room and user fields, taps views, then checks tip colours, clear icons,
 * the join button, saved preferences, toasts and started activities. Calling open() again in a
 * test builds a new activity, so the test can check what it restores from the values the earlier
 * one saved. tearDown runs Reset.all after every test.
 */
package com.lanberio.duobeiyunpaasdemo;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanberio.duobeiyunpaasdemo.playback.GeneratePlaybackActivity;
import com.lanberio.testing.Reset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;

    @After
    public void tearDown() throws Exception {
        Reset.all();
    }

    private MainActivity open() {
        // setup() takes the activity through create, start and resume; main is replaced on every
        // call, so the helpers always read the latest activity.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main;
    }

    private EditText field(int id) {
        // Each input row is a container view, and its text box has id et_shuru, so the row is
        // found first and then the box inside it.
        return main.findViewById(id).findViewById(R.id.et_shuru);
    }

    /**
     * A valid field shows the below colour with iv_tips hidden; an invalid one shows the read
     * colour and a visible iv_tips, which also acts as the clear icon.
     */
    private void assertTip(int id, boolean valid) {
        View tip = main.findViewById(id);
        int colour = main.getResources().getColor(valid ? R.color.below : R.color.read);
        assertEquals(colour, ((TextView) tip.findViewById(R.id.tv_tips)).getCurrentTextColor());
        assertEquals(valid ? View.GONE : View.VISIBLE, tip.findViewById(R.id.iv_tips).getVisibility());
    }

    /**
     * Clickability and background drawable are asserted together, so both must change whenever
     * validity changes.
     */
    private void assertJoin(boolean enabled) {
        Button join = main.findViewById(R.id.btn_join);
        assertEquals(enabled, join.isClickable());
        // Ui.res is the test helper the assertion uses to read the background as a drawable
        // resource.
        assertEquals(enabled ? R.drawable.btn_selector : R.drawable.message_send_btn_no_enable, Ui.res(join.getBackground()));
    }

    private void tapSwitch(int times) {
        for (int i = 0; i < times; i++) {
            main.findViewById(R.id.tv_swtich).performClick();
        }
    }

    @Test
    public void idsAreCheckedAsTypedAndRememberedWithTheLine() {
        open();
        // "room_1" is rejected and "Room1" accepted, so the room field is checked on every text
        // change.
        field(R.id.et_roomId).setText("room_1");
        assertTip(R.id.et_roomId, false);
        assertJoin(false);
        field(R.id.et_roomId).setText("Room1");
        assertTip(R.id.et_roomId, true);
        field(R.id.et_userId).setText("0123");
        assertTip(R.id.et_userId, false);
        assertJoin(false);
        // Ten digits are typed but only nine remain, so the field caps its length, and the
        // nine-digit value counts as valid.
        field(R.id.et_userId).setText("1234567890");
        assertEquals("123456789", field(R.id.et_userId).getText().toString());
        assertTip(R.id.et_userId, true);
        // Join is enabled only after both fields are valid.
        assertJoin(true);

        // the clear icon of an invalid field empties it
        field(R.id.et_roomId).setText("a b");
        // Tapping the tip icon of the invalid room field empties it, and the empty field is still
        // reported invalid.
        main.findViewById(R.id.et_roomId).findViewById(R.id.iv_tips).performClick();
        assertEquals("", field(R.id.et_roomId).getText().toString());
        assertTip(R.id.et_roomId, false);

        field(R.id.et_roomId).setText("Room1");
        // Five taps reveal the hidden options so the second line can be chosen; join then stores
        // it as line_checked 2.
        tapSwitch(5);
        ((RadioButton) main.findViewById(R.id.rb_line_two)).performClick();
        main.findViewById(R.id.btn_join).performClick();
        assertEquals("Room1", Ui.prefs().getValue("ChannelId", ""));
        assertEquals("123456789", Ui.prefs().getValue("userId", ""));
        assertEquals(2, Ui.prefs().getValue("line_checked", 1));

        // A new activity restores both ids and the chosen line, and reports them valid without any
        // typing.
        open();
        assertEquals("Room1", field(R.id.et_roomId).getText().toString());
        assertEquals("123456789", field(R.id.et_userId).getText().toString());
        assertTrue(((RadioButton) main.findViewById(R.id.rb_line_two)).isChecked());
        assertTip(R.id.et_roomId, true);
        assertJoin(true);
    }

    @Test
    public void fiveTapsOnTheSwitchLabelToggleTheHiddenOptionsAndAreRemembered() {
        open();
        // Four taps leave the group hidden; the fifth shows it and the playback button, which
        // opens GeneratePlaybackActivity.
        tapSwitch(4);
        assertEquals(View.GONE, main.findViewById(R.id.rg_group).getVisibility());
        tapSwitch(1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rg_group).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_join_playback).getVisibility());
        main.findViewById(R.id.btn_join_playback).performClick();
        assertEquals(GeneratePlaybackActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The shown state outlives the activity; five more taps hide it again, and a third
        // activity keeps it hidden.
        open();
        assertEquals(View.VISIBLE, main.findViewById(R.id.rg_group).getVisibility());
        tapSwitch(5);
        assertEquals(View.GONE, main.findViewById(R.id.rg_group).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_join_playback).getVisibility());
        open();
        assertEquals(View.GONE, main.findViewById(R.id.btn_join_playback).getVisibility());
    }

    @Test
    public void joinNeedsTheOverlayPermissionAndReportsItsResult() {
        // Valid saved ids get the click past validation, so the denied overlay permission is what
        // stops the join.
        Ui.save("abc1", "7");
        ShadowSettings.setCanDrawOverlays(false);
        open();
        main.findViewById(R.id.btn_join).performClick();
        // The toast text is compared literally, so any wording change in the activity breaks this
        // assertion.
        assertEquals("需要打开悬浮窗权限，请授权", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals("package:" + main.getPackageName(), asked.intent.getDataString());
        // The settings intent names this package and uses request code 0, which receiveResult
        // below sends back.
        assertEquals(0, asked.requestCode);
        // Clearing the recorded starts lets the later assertNull see only activities started after
        // this point.
        shadowOf(main).clearNextStartedActivities();

        // A cancelled result gives the failure toast; after the permission is granted, an OK
        // result gives the success toast, and neither starts an activity.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals("授权成功", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // With the permission granted, the same click now opens VideoActivity.
        main.findViewById(R.id.btn_join).performClick();
        Intent live = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), live.getComponent().getClassName());
    }

    // Join re-checks both fields: clickability follows whichever field reported last.
    @Test
    public void joinIsRefusedWhileEitherFieldIsInvalid() {
        open();
        field(R.id.et_roomId).setText("no-dash");
        field(R.id.et_userId).setText("42");
        // With the valid user id typed last, the click must still refuse: no activity starts, the
        // room tip stays invalid and no ChannelId is saved.
        main.findViewById(R.id.btn_join).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTip(R.id.et_roomId, false);
        assertEquals("nothing saved", "", Ui.prefs().getValue("ChannelId", ""));
    }
}
