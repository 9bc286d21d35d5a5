/*
 * Shows a vertical gallery of the picture URLs passed in the "attraction_pic" string array extra.
 * Each URL gets a padded frame holding a center-cropped thumbnail that loads asynchronously.
 * Tapping a thumbnail shows its rendered bitmap in a full-screen scalable view. The close button
 * and the back key both hide that enlarged view first, and leave the activity only when it is
 * already hidden.
 */
package com.dalvoza.bubutrip;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvoza.bubutrip.view.ScalableImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ss.sspushsdk.common.ImageUtil;

public class PictureActivity extends Activity {
    private ImageLoader imageLoader;

    private ImageButton btn_close;
    private LinearLayout container;
    private RelativeLayout container_pic_big;
    private ScalableImageView iv_pic_big;

	private String[] pics_array;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_picture);

        // Images are cached in memory and on disk; resetViewBeforeLoading clears a view before a
        // new image is loaded into it.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        // ImageLoader is a process-wide singleton, and this configuration supplies its default
        // display options.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

		pics_array = getIntent().getStringArrayExtra("attraction_pic");
		
		container = (LinearLayout) findViewById(R.id.linearLayout_picture);

        container_pic_big = (RelativeLayout) findViewById(R.id.relativeLayout_picture_big);
        iv_pic_big = (ScalableImageView) findViewById(R.id.scalableImageView_picture_big);

		// One params object is shared by every frame and image: full width, with height taken from
		// content, which together with adjustViewBounds follows the image's aspect ratio.
		LinearLayout.LayoutParams l_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int pad = getResources().getDimensionPixelSize(R.dimen.unit_5dp);

        // One frame and thumbnail per URL, in array order; an empty array leaves the list empty.
        for (int i=0; i<pics_array.length; i++) {
            FrameLayout pic_container = new FrameLayout(this);
            pic_container.setBackgroundResource(R.drawable.bg_gray_light_extra_corner_stroke);
            pic_container.setPadding(pad, pad, pad, pad);
            pic_container.setLayoutParams(l_params);

            ImageView pic = new ImageView(this);
            pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
            pic.setAdjustViewBounds(true);
            pic.setLayoutParams(l_params);
            pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    container_pic_big.setVisibility(View.VISIBLE);

                    ImageView view = (ImageView) v;
                    // The enlarged image is the thumbnail's drawing cache, meaning the pixels as
                    // drawn in the view after center-crop, not the source file, so it is no larger
                    // than the thumbnail itself.
                    view.buildDrawingCache();
                    Bitmap b = view.getDrawingCache();
                    iv_pic_big.setImageBitmap(b);
                    iv_pic_big.setFit(true);
                }
            });

            pic_container.addView(pic);

            container.addView(pic_container);

            // Loading is asynchronous, so each thumbnail can appear after the frames are already
            // on screen.
            ImageUtil.asyncLoadImage(pics_array[i], pic);
        }

        btn_close = (ImageButton) findViewById(R.id.imageButton_picture_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button first hides an open enlarged view, the same rule onBackPressed
                // follows.
                if (container_pic_big.getVisibility() == View.VISIBLE) {
                    container_pic_big.setVisibility(View.GONE);
                } else {
                    onBackPressed();
                }
            }
        });
	}

    @Override
    public void onBackPressed() {
        if (container_pic_big.getVisibility() == View.VISIBLE) {
            container_pic_big.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }
}
