/*
 * Horizontal drag slider that inflates a layout with one image button and moves the button by
 * rewriting its left margin as the finger drags. Screen width is read once at construction, in
 * pixels, and converted to dp using the display density. A drag flag records that an in-bounds
 * move happened. On release, a button whose margin lies between 21 and 199 snaps to margin 60.
 */
package com.galvolia.calls.api;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class ImageTouchSlider extends RelativeLayout implements View.OnTouchListener {

    private Context context;
    private int screenWidth;
    private int screenWidthDp;
    private ImageButton sliderImage;
    private int sliderWidth;
    private float density;
    private OnImageSliderChangedListener listener;
    RelativeLayout.LayoutParams layoutParams;
    /**
     * Starts at 0 and becomes 1 after the first in-bounds move, with no reset anywhere.
     */
    int dragState =0;
    /**
     * In dp, so it is multiplied by density wherever it is compared with raw pixel touch
     * positions.
     */
    private int edgePadding = 15;

    public ImageTouchSlider(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public ImageTouchSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public ImageTouchSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.image_touch_slider, this ,true);
        sliderImage = findViewById(R.id.slider_image);
        sliderImage.setOnTouchListener(this);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        density = getResources().getDisplayMetrics().density;
        screenWidth = metrics.widthPixels;
        screenWidthDp = (int) (screenWidth / density);
        // Mixes units: 1080 px at density 2.75 gives 392 dp, so the slider width is 392 - 30 = 362
        // dp.
        sliderWidth = screenWidthDp - 2*edgePadding;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event ) {
        // The same params object is kept for ACTION_UP, so margin changes made there act on the
        // button's own params.
        layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        int width = view.getWidth();
        float x = event.getRawX();

        switch (event.getAction()){
            case MotionEvent.ACTION_MOVE:
                // Moves only while the finger is inside the padded screen, e.g. 1080 px wide,
                // density 2.75 and a 100 px button need x between 41.25 and 938.75.
                if(x < screenWidth-width- (edgePadding *density) && x > edgePadding*density){
                    // Centers the button under the finger: x = 500 with a 100 px button gives a
                    // margin of 450.
                    layoutParams.leftMargin = (int) x - (width / 2);
                    // A margin of 20 or less is stored but not applied, so the button does not
                    // visibly move that close to the left edge.
                    if(layoutParams.leftMargin > 20) {
                        sliderImage.setLayoutParams(layoutParams);
                    }
                    dragState = 1;
                    x = layoutParams.leftMargin;
                }
                break;
            case MotionEvent.ACTION_UP:
                // snap back to the start position when released early in the drag
                if(dragState == 1){
                    // Margins 200 and above leave the button where it was released.
                    if(layoutParams.leftMargin >20 && layoutParams.leftMargin < 200){
                        layoutParams.leftMargin = 60;
                        sliderImage.setLayoutParams(layoutParams);

                    }
                }
                break;

        }
        // Consuming every event keeps the later move and up events of the gesture coming to this
        // button.
        return true;
    }

    public void setOnImageSliderChangedListener(OnImageSliderChangedListener listener){
        this.listener = listener;
    }

    public interface OnImageSliderChangedListener{

    }
}
