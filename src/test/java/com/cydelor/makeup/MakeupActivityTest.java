/*
 * Robolectric tests for the makeup editor. photo() draws a JPEG with a skin-toned oval for a face,
 * open() starts MakeupActivity with the extras a camera or gallery launch would pass, and settle()
 * runs the main looper until no progress dialog is left. The tests then drive views through
 * clicks, touch events and seek-bar callbacks. Checks cover the cropped, mirrored or changed
 * bitmap shown in iv_display, view visibility, saved preferences, started intents and MediaStore
 * rows. AppConfig's singleton is reset before each test so settings saved by one test cannot leak
 * into the next.
 */
package com.cydelor.makeup;

import static org.junit.Assert.*;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.*;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.cydelor.AppConfig;
import com.cydelor.engine.MakeUpEngine;
import com.cydelor.face.FaceInfo;
import com.cydelor.makeup.cache.MakeupCache;
import com.cydelor.makeup.face.MKFacePointActivity;
import com.cydelor.share.ShareActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MakeupActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private MakeupActivity activity;

    @Before
    public void freshSettings() {
        // Clears the cached singleton, so the next getInstance() builds it again from the current
        // preferences.
        ReflectionHelpers.setStaticField(AppConfig.class, "instance", null);
    }

    /** A w x h JPEG on dark blue with, when face is set, a skin-toned oval w/2 wide at fx,fy. */
    private File photo(boolean face, int w, int h, int fx, int fy) throws Exception {
        // The dark blue background fails skin(): red 30 is not more than blue 120 + 40.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(bmp).drawColor(Color.rgb(30, 50, 120));
        Paint skin = new Paint();
        skin.setColor(Color.rgb(225, 170, 140));
        // The oval spans w/2 by 2w/3. For 600 by 800 at 150, 250 it covers x 150..450 and y
        // 250..650.
        if (face) new Canvas(bmp).drawOval(fx, fy, fx + w / 2, fy + w * 2 / 3, skin);
        // nanoTime makes each file name unique, so photos made in one test never overwrite each
        // other.
        File file = new File(app.getFilesDir(), "p" + System.nanoTime() + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return file;
    }

    /** Opens the editor with the camera's (8194) or the gallery's (8193) extras and waits. */
    private Bitmap open(File file, int from, boolean crop, boolean mirror) throws Exception {
        Intent it = new Intent(app, MakeupActivity.class).setData(Uri.fromFile(file)).putExtra("path", file.getPath())
                .putExtra("share_from_activity", from).putExtra("crop", crop).putExtra("mirror", mirror);
        // setup() runs the whole create, start and resume sequence; settle() then waits for the
        // background decode and render.
        activity = Robolectric.buildActivity(MakeupActivity.class, it).setup().get();
        settle();
        return shown();
    }

    /**
     * The decoded face photo, kept so drag() can detect points on the same pixels the editor saw.
     */
    private Bitmap photoBitmap;

    private Bitmap face() throws Exception {
        File file = photo(true, 600, 800, 150, 250);
        photoBitmap = BitmapFactory.decodeFile(file.getPath());
        return open(file, 8193, false, false);
    }

    /** Runs the main looper until no progress dialog shows. */
    private void settle() throws Exception {
        Thread.sleep(10);
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            // Dialogs that have a confirm button wait for the user, so they do not count as busy.
            // Any other dialog still showing counts as a progress dialog.
            for (Dialog d : ShadowDialog.getShownDialogs()) busy |= d.isShowing() && d.findViewById(R.id.back_dialog_confirm) == null;
            if (!busy) return;
            Thread.sleep(10);
        }
        // Reached only if a progress dialog is still showing after 1000 rounds.
        fail("busy");
    }

    private static Bitmap copy(Bitmap b) {
        // An immutable copy keeps a snapshot for sameAs comparisons even if the editor later
        // changes or reuses the shown bitmap.
        return b.copy(b.getConfig(), false);
    }

    private Bitmap shown() {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_display)).getDrawable()).getBitmap();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String pack() {
        return AppConfig.getInstance().getMakeupItemPath();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("config_pref", 0);
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private int vis(int id) {
        return view(id).getVisibility();
    }

    private String text(Dialog d) {
        return ((TextView) d.findViewById(R.id.alter_dialog_main_text)).getText().toString();
    }

    private View cell(int pos) {
        return ((RecyclerView) view(R.id.rv_makeup)).findViewHolderForAdapterPosition(pos).itemView;
    }

    private void touch(View v, int action, float x, float y) {
        // Down time and event time are 0 and the meta state is 0; views here only read the action
        // and the coordinates.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void click(int id) throws Exception {
        view(id).performClick();
        settle();
    }

    /** Fetches the online catalogue, as the camera screen does at start. */
    private void catalogue() throws Exception {
        new MakeupCache(app).init();
        // Polls every 10 ms, for up to about 3 s, until the catalogue file has been written to the
        // app's files directory.
        for (int i = 0; i < 300 && !new File(app.getFilesDir(), "makeup_catalogue.json").exists(); i++) Thread.sleep(10);
    }

    private static boolean skin(int c) {
        // Skin rgb(225, 170, 140) passes because 225 > 140 + 40.
        return Color.red(c) > Color.blue(c) + 40;
    }

    @Test
    public void galleryPhotoIsCroppedToThreeByFourAroundTheFace() throws Exception {
        // The oval spans y 500..900, in the lower part of a 600 by 900 photo.
        Bitmap b = open(photo(true, 600, 900, 150, 500), 8193, false, false);
        assertEquals(600, b.getWidth());
        // At 3:4, a width of 600 means a height of 800, so 100 rows are cut away.
        assertEquals(800, b.getHeight());
        assertTrue(skin(b.getPixel(300, 720)));
        // An enabled adjust button means a face was found.
        assertTrue(view(R.id.adjust_btn).isEnabled());
        // without a path extra the photo still opens, uncropped
        Intent it = new Intent(app, MakeupActivity.class).setData(Uri.fromFile(photo(true, 600, 900, 150, 500))).putExtra("share_from_activity", 8193);
        activity = Robolectric.buildActivity(MakeupActivity.class, it).setup().get();
        settle();
        assertTrue(shown().getHeight() > 800);
    }

    @Test
    public void cameraPhotoIsMirroredAndCroppedOnlyWhenAsked() throws Exception {
        File file = photo(true, 600, 1000, 20, 300);
        // The oval is centred at x 170 of 600. Mirroring moves the centre to about 599 - 170 =
        // 429, which makes x 430 skin and x 170 background.
        Bitmap b = open(file, 8194, true, true);
        assertEquals(800, b.getHeight());
        assertTrue(skin(b.getPixel(430, 400)) && !skin(b.getPixel(170, 400)));
        assertEquals(1000, open(file, 8194, false, false).getHeight());
        // 3:4 already: no crop, sides trimmed to multiples of 8
        b = open(photo(true, 604, 810, 150, 200), 8193, false, false);
        // 604 is trimmed to 600 and 810 to 808, the nearest multiples of 8 below.
        assertEquals(600, b.getWidth());
        assertEquals(808, b.getHeight());
    }

    @Test
    public void listHasBundledAndOnlinePacksAndTheLastUsedIsAppliedAt80() throws Exception {
        catalogue();
        face();
        assertEquals(3, ((RecyclerView) view(R.id.rv_makeup)).getAdapter().getItemCount());
        // The third entry shows a download icon, which sets it apart from the two bundled entries.
        assertEquals(VISIBLE, cell(2).findViewById(R.id.makeup_item_download).getVisibility());
        assertEquals("makeup/rose", pack());
        assertEquals(80, ((SeekBar) view(R.id.makeup_seek)).getProgress());
        assertTrue(cell(0).isSelected());
        // Stores the last used pack, so that the next launch preselects that entry.
        prefs().edit().putString("makeup_item_index_pre", "makeup/peach").commit();
        face();
        assertTrue(cell(1).isSelected());
    }

    @Test
    public void pickingAPackAndTheSliderSetTheMakeup() throws Exception {
        Bitmap peach = copy(face());
        cell(1).performClick();
        settle();
        assertEquals("makeup/rose", pack());
        assertFalse(shown().sameAs(peach));
        Bitmap at80 = copy(shown());
        SeekBar seek = (SeekBar) view(R.id.makeup_seek);
        seek.setProgress(30);
        // setProgress alone does not call the touch callbacks, so the stop-tracking callback that
        // renders again is called by hand.
        activity.onStopTrackingTouch(seek);
        settle();
        assertEquals("30%", ((TextView) view(R.id.tv_showProgress)).getText().toString());
        assertFalse(shown().sameAs(at80));
    }

    @Test
    public void compareShowsTheOriginalWhileHeld() throws Exception {
        Bitmap made = copy(face());
        touch(view(R.id.makeup_btn_compare), MotionEvent.ACTION_DOWN, 5, 5);
        // While compare is held down the display shows the photo without makeup; releasing it
        // restores the made-up bitmap.
        assertFalse(shown().sameAs(made));
        touch(view(R.id.makeup_btn_compare), MotionEvent.ACTION_UP, 5, 5);
        assertTrue(shown().sameAs(made));
    }

    /** Drags outline point i of the face photo 8 px in four moves in the adjust view zoomed 2x on 30, 40, 59, 65. */
    private void drag(int i) throws Exception {
        // A second engine on the same photo yields the same outline points the editor is using.
        MakeUpEngine e = new MakeUpEngine(app);
        e.initEngine(photoBitmap);
        e.detectFacePoint(1);
        Point[] o = e.getOutline();
        View v = view(R.id.face_point_view);
        // s is the scale that fits the 600 by 800 photo into the view, doubled for the 2x zoom.
        // For a 300 by 400 view, min(0.5, 0.5) * 2 = 1.
        float s = 2 * Math.min(v.getWidth() / 600f, v.getHeight() / 800f);
        // Point i is placed relative to the zoom centre, the mean of points 30, 40, 59 and 65,
        // which sits at the view's middle.
        float x = v.getWidth() / 2f + s * (o[i].x - (o[30].x + o[40].x + o[59].x + o[65].x) / 4f);
        float y = v.getHeight() / 2f + s * (o[i].y - (o[30].y + o[40].y + o[59].y + o[65].y) / 4f);
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        // Moves 2 px per step, giving offsets of 2, 4, 6 and 8.
        for (int k = 1; k <= 4; k++) touch(v, MotionEvent.ACTION_MOVE, x + 2 * k, y + 2 * k);
        touch(v, MotionEvent.ACTION_UP, x + 8, y + 8);
        settle();
    }

    @Test
    public void adjustDragsPointsWithUndoCancelAndHelp() throws Exception {
        Bitmap made = copy(face());
        click(R.id.adjust_btn);
        assertEquals(VISIBLE, vis(R.id.minor_adjust_point_view));
        assertEquals(VISIBLE, vis(R.id.tip_help_view));
        click(R.id.tip_dialog_close);
        // One second of virtual time lets the help view's hide run.
        idle(1);
        assertEquals(GONE, vis(R.id.tip_help_view));
        drag(67);
        Bitmap dragged = copy(shown());
        assertFalse(dragged.sameAs(made));
        activity.onStopTrackingTouch((SeekBar) view(R.id.makeup_seek)); // renders again at the points as they are
        settle();
        assertTrue(shown().sameAs(dragged));
        // Together with the drag above that makes ten drags. The ten undos below then get back to
        // the first result, and with nothing left to undo the undo button is disabled.
        for (int k = 0; k < 9; k++) drag(67);
        for (int k = 0; k < 10; k++) click(R.id.returen_btn_image);
        assertTrue(shown().sameAs(made));
        assertFalse(view(R.id.returen_btn_image).isEnabled());
        drag(67);
        // Cancel drops any change made in adjust mode and brings back the top bar.
        click(R.id.iv_cancel_btn);
        assertEquals(VISIBLE, vis(R.id.makeup_top_rl));
        assertTrue(shown().sameAs(made));
    }

    @Test
    public void partButtonsSwitchPartsAndTheGuideShowsOnce() throws Exception {
        // With this flag false, adjust mode shows the guide instead of the help tip.
        prefs().edit().putBoolean("key_makeup_help_view", false).commit();
        Bitmap made = copy(face());
        click(R.id.adjust_btn);
        assertEquals(GONE, vis(R.id.tip_help_view));
        assertEquals(VISIBLE, vis(R.id.tip_guide_view));
        view(R.id.tip_guide_view).performClick();
        assertEquals(GONE, vis(R.id.tip_guide_view));
        assertFalse(view(R.id.makeup_button_eyebrow).isEnabled());
        // The current part's button is disabled and its background level is 2; a button clicked to
        // switch parts shows level 0.
        assertEquals(2, view(R.id.makeup_button_eyebrow).getBackground().getLevel());
        click(R.id.makeup_button_eye);
        assertEquals(0, view(R.id.makeup_button_eye).getBackground().getLevel());
        assertFalse(shown().sameAs(made));
        click(R.id.iv_sure_btn);
        click(R.id.adjust_btn);
        // The guide is shown only the first time; the second time the eye button turns the part
        // off again, so the image returns to the first result.
        assertEquals(GONE, vis(R.id.tip_guide_view));
        click(R.id.makeup_button_eye);
        assertTrue(shown().sameAs(made));
    }

    @Test
    public void featuresAndDecorationButtonsSwitchTheirParts() throws Exception {
        face();
        cell(1).performClick();
        settle();
        assertEquals("makeup/rose", pack());
        click(R.id.adjust_btn);
        // Each button turns its part off and then on again; the second click must restore the
        // earlier image exactly.
        for (int id : new int[] {R.id.makeup_button_face_chartlet, R.id.makeup_button_total_chartlet}) {
            assertTrue(view(id).isEnabled());
            Bitmap on = copy(shown());
            click(id);
            assertFalse(shown().sameAs(on));
            click(id);
            assertTrue(shown().sameAs(on));
        }
    }

    @Test
    public void noFaceLetsTheFaceBeMarkedByHand() throws Exception {
        // A plain background has no face, so the editor asks whether to mark the face by hand.
        Bitmap before = copy(open(photo(false, 600, 800, 0, 0), 8193, false, false));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.edt_lbl_noface), text(dialog));
        dialog.findViewById(R.id.back_dialog_confirm).performClick();
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        Activity mk = Robolectric.buildActivity(MKFacePointActivity.class, next.intent).setup().get();
        assertEquals(VISIBLE, mk.findViewById(R.id.mk_face_guide).getVisibility());
        mk.findViewById(R.id.mk_face_confirm).performClick();
        Intent data = shadowOf(mk).getResultIntent();
        FaceInfo info = data.getParcelableExtra("mk_face_info");
        // The returned FaceInfo places both eye centres and the mouth centre inside the face, with
        // eye1 to the left of eye2.
        assertTrue(info.face.contains(info.eye1.centerX(), info.eye1.centerY()) && info.face.contains(info.mouth.centerX(), info.mouth.centerY()));
        assertTrue(info.eye1.centerX() < info.eye2.centerX());
        // Passes the marking result back, so the editor renders with the marked face.
        shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK, data);
        settle();
        assertFalse(shown().sameAs(before));
        assertTrue(view(R.id.adjust_btn).isEnabled());
        // The guide is shown only on the first visit to the marking screen.
        mk = Robolectric.buildActivity(MKFacePointActivity.class, next.intent).setup().get();
        assertEquals(GONE, mk.findViewById(R.id.mk_face_guide).getVisibility());
    }

    private Intent save() throws Exception {
        click(R.id.iv_makeup_save);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private int rows() {
        Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void saveWritesTheWatermarkedPhotoOnceAndOpensShare() throws Exception {
        face();
        assertEquals(VISIBLE, vis(R.id.watermark_list));
        idle(2);
        // The watermark list hides itself about 2 s after opening.
        assertEquals(GONE, vis(R.id.watermark_list));
        // a tap on the watermark opens the list
        View v = view(R.id.iv_display);
        float s = Math.min(v.getWidth() / 600f, v.getHeight() / 800f);
        // The photo is fitted at scale s and centred, so its bottom-right corner in the view is
        // ((width + 600s)/2, (height + 800s)/2). The tap lands 100 by 40 photo pixels up and to
        // the left of that corner, on the watermark.
        touch(v, MotionEvent.ACTION_UP, (v.getWidth() + 600 * s) / 2 - 100 * s, (v.getHeight() + 800 * s) / 2 - 40 * s);
        assertEquals(VISIBLE, vis(R.id.watermark_list));
        idle(1);
        ((RecyclerView) view(R.id.watermark_rv)).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(0, AppConfig.getInstance().getWatermarkIndex());
        Intent share = save();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        String path = share.getStringExtra("share_Image_Path");
        assertTrue(path.startsWith(com.cydelor.common.util.CameraStorage.cameraDir));
        // Near the bottom-right corner the saved pixel is reddish, unlike the blue background,
        // because the watermark is drawn into the saved photo.
        int c = BitmapFactory.decodeFile(path).getPixel(500, 750);
        assertTrue(Color.red(c) > 150 && Color.green(c) < 110);
        int count = rows();
        // A second save with nothing changed gives the same path and adds no MediaStore row.
        assertEquals(path, save().getStringExtra("share_Image_Path"));
        assertEquals(count, rows());
        activity.onBackPressed();
        // Once saved, back finishes the activity without asking.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveThatCannotWriteSaysSoAndOpensNothing() throws Exception {
        face();
        File dir = new File(com.cydelor.common.util.CameraStorage.cameraDir), aside = new File(dir.getPath() + ".aside");
        // The camera folder is moved aside and a plain file put in its place, so writing under it
        // fails.
        dir.renameTo(aside);
        try {
            assertTrue(dir.createNewFile());
            click(R.id.iv_makeup_save);
            assertEquals(activity.getString(R.string.file_save_failed), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
        } finally {
            dir.delete();
            aside.renameTo(dir);
        }
    }

    @Test
    public void backAsksBeforeDroppingMakeup() throws Exception {
        face();
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.edt_lnl_quitmsg), text(dialog));
        dialog.findViewById(R.id.back_dialog_cancel).performClick();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.back_dialog_confirm).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlinePackDownloadsWithProgressAndApplies() throws Exception {
        catalogue();
        face();
        View coral = cell(2), icon = coral.findViewById(R.id.makeup_item_download);
        View bar = coral.findViewById(R.id.makeup_item_progress);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // With no active network, the click only shows a toast and starts no download.
        shadowOf(cm).setActiveNetworkInfo(null);
        coral.performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        shadowOf(cm).setActiveNetworkInfo(net);
        String server = prefs().getString("material_server", null);
        // Nothing listens on port 1, so the download fails: a second toast, the bar hides and the
        // download icon comes back.
        prefs().edit().putString("material_server", "http://127.0.0.1:1").commit();
        coral.performClick();
        assertEquals(VISIBLE, bar.getVisibility());
        for (int i = 0; i < 500 && icon.getVisibility() != VISIBLE; i++) settle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(GONE, bar.getVisibility());
        // With the stored server restored, a click hides the icon while downloading. The test then
        // waits until the pack path ends in "coral", showing the downloaded pack was applied.
        prefs().edit().putString("material_server", server).commit();
        coral.performClick();
        assertEquals(GONE, icon.getVisibility());
        for (int i = 0; i < 500 && !pack().endsWith("coral"); i++) settle();
        settle();
        assertTrue(cell(2).isSelected());
        assertEquals(GONE, cell(2).findViewById(R.id.makeup_item_download).getVisibility());
    }
}
