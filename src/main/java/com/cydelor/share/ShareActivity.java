/*
 * Shows the saved image's path and hands the image path and URI from the launching intent to the
 * share overlay, which posts a code to the return handler when the user picks an action. That code
 * comes back to the caller as an OK result carrying the "shareact_return_type" extra. The back,
 * back-to-gallery and camera buttons each leave the screen their own way. On the first start
 * recorded in the "share_scroll" preferences, the share list is scrolled to its end and back once
 * as a hint.
 */
package com.cydelor.share;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.cydelor.base.BaseActivity;
import com.cydelor.camera.CameraActivity;
import com.cydelor.common.util.DensityUtil;
import com.cydelor.makeup.R;
import com.cydelor.share.ui.widget.ShareOverlayView;

public class ShareActivity extends BaseActivity {
    CallbackManager callbackManager;
    ShareOverlayView overlayView;
    /***
     * 我们图片本机的绝对路径
     */
    private String imagePath;
    private Uri imageUri;
    ImageView backImage;
    ImageView cameraImage;
    private LinearLayout backToGallery;
    private int alwaysFinishActivities = 0;
    /**
     * The overlay posts here; msg.what becomes the "shareact_return_type" extra of an OK result,
     * so the caller can tell which action ended the screen.
     */
    private Handler returnHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent intent = new Intent();
            intent.putExtra("shareact_return_type", msg.what);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Holds the pending hint-scroll step so onDestroy can drop it.
     */
    private Runnable scrollRunnable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.activity_share);
        // Both come from the launching intent: the URI for the overlay's share targets and the
        // path for display and the overlay. The path is also saved in appConfig under "path".
        imageUri = getIntent().getData();
        imagePath = getIntent().getStringExtra("share_Image_Path");
        appConfig.saveString("path", imagePath);

        initViews();
    }

    private void initViews() {
        TextView view = (TextView) findViewById(R.id.save_path);
        view.setText(imagePath);

        backImage = (ImageView) findViewById(R.id.share_back_image);
        cameraImage = (ImageView) findViewById(R.id.share_camera_image);
        overlayView = (ShareOverlayView) findViewById(R.id.share_overlay_view);
        // The return handler and share info must be on the overlay before the user can tap a
        // target. The back-to-gallery row is found inside the overlay, not the activity layout.
        overlayView.setReturnHandler(returnHandler);
        overlayView.setShareInfo(imagePath, imageUri);
        backToGallery = (LinearLayout) overlayView.findViewById(R.id.ll_back_to_gallery);

        // Ripple drawables need API 21, so older devices keep the layout's default backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            backImage.setBackgroundResource(com.cydelor.engine.R.drawable.ripple_round_preeditor_bg);
            cameraImage.setBackgroundResource(com.cydelor.engine.R.drawable.ripple_round_preeditor_bg);
        }

        backToGallery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike the back arrow, this sets an OK result with an empty intent, so the
                // caller gets RESULT_OK without the return-type extra.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        cameraImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent cameraIntent = new Intent(getApplicationContext(), CameraActivity.class);
                // With CLEAR_TOP, a CameraActivity already in the task is brought forward and
                // every activity above it, this one included, is removed.
                cameraIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(cameraIntent);
            }
        });
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes with no result set, so the caller sees RESULT_CANCELED unless the
                // return handler already set one.
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences sp = getSharedPreferences("share_scroll", MODE_PRIVATE);
        // A missing key reads as 0, so the hint runs only while the flag is unset. The flag is
        // written right after, so later starts skip it.
        if (sp.getInt("isScroll", 0) == 0) {
            hintScroll(true);
        }
        sp.edit().putInt("isScroll", 1).apply();
    }

    // Scrolls the share list to its end and back once, when it is wider than the screen
    private void hintScroll(final boolean isFirstScroll) {
        // The list width is estimated as 58dp per adapter item. For example, if 58dp is 174px, 8
        // items give 1392px; on a 1080px screen, distance is 312. After 800ms the list scrolls
        // 312px right, then a second step is posted that scrolls 312px back after 700ms. When the
        // screen is at least as wide as the list, nothing is posted.
        int itemWidth = DensityUtil.dpToPx(this, 58.0F);
        int recyclerViewWidth = itemWidth * overlayView.adapter.getItemCount();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        //noinspection all
        int w = wm.getDefaultDisplay().getWidth();
        if (w <= recyclerViewWidth) {
            final int distance = recyclerViewWidth - w;
            scrollRunnable = new Runnable() {
                @Override
                public void run() {
                    // Only the first step schedules the second, so the hint runs exactly once out
                    // and once back.
                    overlayView.recyclerView.smoothScrollBy((isFirstScroll ? distance : -distance), 0);
                    if (isFirstScroll)
                        hintScroll(false);
                }
            };
            handler.postDelayed(scrollRunnable, (isFirstScroll ? 800 : 700));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Reads the "don't keep activities" developer setting, defaulting to 0. The
            // NoClassDefFoundError catch covers devices where Settings.Global cannot be loaded.
            if (Build.VERSION.SDK_INT >= 17) {
                alwaysFinishActivities =
                        Settings.Global.getInt(getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the overlay's animation so it does not keep running after the screen is gone.
        overlayView.stopFloatAnimation();
        scrollRunnable = null;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


}
