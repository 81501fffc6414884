/*
 * Drives BaseActivity through its handler by posting message codes and checking the side effect of
 * each one. The side effects are starting an activity with a shared content Uri, showing toasts,
 * clearing keep-screen-on, running a task now or behind a progress dialog, and finishing. Each
 * message runs only once the main looper is idled, so every assertion follows a send that drains
 * the queue. Messages with an unknown code, or with the wrong object type, must fail with an
 * AssertionError instead of being ignored.
 */
package com.cydelor.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;

import com.cydelor.makeup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /**
     * Empty subclass, so Robolectric has a concrete activity to build with BaseActivity's handler
     * and behavior.
     */
    public static class Screen extends BaseActivity {
    }

    private Screen screen;

    /**
     * Queues the message on the activity's own handler, then idles the main looper so the message
     * is handled before the caller asserts, and so any error it throws surfaces here.
     */
    private void send(int what, int arg1, Object obj) {
        screen.handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messagesRunTheirActions() {
        screen = Robolectric.buildActivity(Screen.class).setup().get();
        Uri file = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg"));
        // Code 4097 carries the request code in arg1 and the intent in obj, and the file Uri must
        // be rewritten before the intent is started.
        send(4097, 7, new Intent(Intent.ACTION_SEND).setData(file).putExtra(Intent.EXTRA_STREAM, file));
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // The external-storage file DCIM/a.jpg maps to the provider authority with an /external
        // prefix, in both the data and the EXTRA_STREAM.
        Uri shared = Uri.parse("content://com.cydelor.makeup.provider/external/DCIM/a.jpg");
        assertEquals(7, started.requestCode);
        assertEquals(shared, started.intent.getData());
        assertEquals(shared, started.intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((started.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(R.anim.slide_in, shadowOf(screen).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_out, shadowOf(screen).getPendingTransitionExitAnimationResourceId());

        // Code 4100 takes a string resource id in arg1 and toasts its text.
        send(4100, R.string.base_progress, null);
        assertEquals(screen.getString(R.string.base_progress), ShadowToast.getTextOfLatestToast());
        // A literal containing '%' must come out unchanged, so the toast text is not used as a
        // format pattern.
        com.cydelor.common.util.ToastUtil.showToast(screen, "100% saved");
        assertEquals("100% saved", ShadowToast.getTextOfLatestToast());

        // The flag is set first so that clearing it by code 4099 can be observed.
        screen.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        send(4099, 0, null);
        assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final boolean[] ran = {false};
        send(4101, 0, new Runnable() {
            @Override
            public void run() {
                ran[0] = true;
            }
        });
        assertTrue(ran[0]);
        ran[0] = false;
        // Code 4102 shows a progress dialog and runs the task later, so the task has not run yet;
        // after 50 ms the task has run and the dialog is gone.
        send(4102, 0, new Runnable() {
            @Override
            public void run() {
                ran[0] = true;
            }
        });
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing() && !ran[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(ran[0] && !progress.isShowing());

        // Code 4098 finishes the activity with the back-slide animations, not the forward ones
        // used when starting.
        send(4098, 0, null);
        assertTrue(screen.isFinishing());
        assertEquals(R.anim.slide_in_back, shadowOf(screen).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_out_back, shadowOf(screen).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void wrongMessagesAreRefused() {
        screen = Robolectric.buildActivity(Screen.class).setup().get();
        // The error is thrown from the handler while the looper idles, so it reaches assertThrows
        // through send.
        assertThrows(AssertionError.class, () -> send(4101, 0, "not a task"));
        assertThrows(AssertionError.class, () -> send(4200, 0, null));
        // Neither refused message may fall through to the finishing action.
        assertFalse(screen.isFinishing());
    }
}
