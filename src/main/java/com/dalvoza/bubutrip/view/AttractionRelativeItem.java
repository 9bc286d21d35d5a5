/*
 * A list row showing a name, area, heat label and rounded cover, inflated from
 * item_attraction_relative into the view itself. Every constructor inflates unless running in the
 * layout editor. Only the code-only constructor sets a fixed height, because XML usage supplies
 * its own layout params. init makes sure the shared ImageLoader is initialised before setCover
 * loads images through it.
 */
package com.dalvoza.bubutrip.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvoza.bubutrip.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ss.sspushsdk.common.ImageUtil;

public class AttractionRelativeItem extends RelativeLayout {

    private TextView tv_name, tv_area, tv_fire;
    private RoundedImageView iv_cover;

    public AttractionRelativeItem(Context context) {
        super(context);
        // Skipped in the layout editor, where init's inflation through an Activity cast is not
        // done.
        if (!isInEditMode()) {
            init(context);
            // 程式中建立時與其他列表項目同高
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.item_attraction_relative_height)));
        }
    }

    public AttractionRelativeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public AttractionRelativeItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init(context);
        }
    }

    private void init(Context context) {
        // The context must be an Activity, or the cast throws ClassCastException.
        RelativeLayout v = (RelativeLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.item_attraction_relative, this);
        tv_name = (TextView) v.findViewById(R.id.textView_item_attraction_relative_title);
        tv_area = (TextView) v.findViewById(R.id.textView_item_attraction_relative_city);
        tv_fire = (TextView) v.findViewById(R.id.textView_item_attraction_relative_hot);
        iv_cover = (RoundedImageView) v.findViewById(R.id.imageView_item_attraction_relative);

        // Initialises the process-wide loader only once, passing the demo drawable for both image
        // arguments.
        if (!ImageLoader.getInstance().isInited()) {
            ImageUtil.initImageLoader(context, R.drawable.item_attraction_demo, R.drawable.item_attraction_demo);
        }
    }

    public void setName(String name) {
        tv_name.setText(name);
    }

    public void setArea(String area) {
        tv_area.setText(area);
    }

    // 熱門度 (收藏數 + 按讚數)
    public void setFire(String fire) {
        // Only setFire makes the label visible; rows that never call it keep the visibility the
        // layout gives it.
        tv_fire.setVisibility(View.VISIBLE);
        // For example "12" is shown as "熱度 12".
        tv_fire.setText("熱度 " + fire);
    }

    public void setCover(String img_url) {
        // The image loads asynchronously, so the cover may appear after the row is shown.
        ImageUtil.asyncLoadImage(img_url, iv_cover);
    }
}
