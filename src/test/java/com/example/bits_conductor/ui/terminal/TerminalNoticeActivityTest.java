package com.example.bits_conductor.ui.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import com.example.bits_conductor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TerminalNoticeActivityTest {

    @Test
    public void showsTheNoticeAndClosesOnItsButton() {
        TerminalNoticeActivity notice = Robolectric.buildActivity(TerminalNoticeActivity.class,
                new TerminalNoticeActivity.Builder(RuntimeEnvironment.getApplication(), "Done Terminal Ticketing")
                        .tone(2)
                        .headline("Group ticket not issued")
                        .message("Issue or clear the group ticket first.")
                        .primary("OK")
                        .build()).setup().get();

        assertEquals("Done Terminal Ticketing", ((TextView) notice.findViewById(R.id.screenTitle)).getText().toString());
        assertEquals("Group ticket not issued", ((TextView) notice.findViewById(R.id.noticeHeadline)).getText().toString());
        assertEquals("Issue or clear the group ticket first.",
                ((TextView) notice.findViewById(R.id.noticeMessage)).getText().toString());
        TextView ok = notice.findViewById(R.id.noticePrimaryButton);
        assertEquals("OK", ok.getText().toString());

        ok.performClick();
        assertTrue(notice.isFinishing());
    }
}
