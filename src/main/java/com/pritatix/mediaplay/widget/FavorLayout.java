/*
 * Adds a floating heart for each addFavor call and cleans it up when its flight ends. Each call
 * creates an ImageView with a freshly coloured heart drawable and places it at the bottom centre.
 * It picks random control and end points inside the layout, then runs a short pop-in followed by a
 * three-second curved flight that fades the heart out. Every running animation set is kept in
 * running until its end listener removes it and the heart's view. resetFavorLayout cancels them
 * all and clears the layout.
 */
package com.pritatix.mediaplay.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Like animation: each addFavor() pops a coloured heart at the bottom centre, which floats to a
 * random point at the top along a Bezier curve, fading out, and is then removed.
 */
public class FavorLayout extends RelativeLayout {
    /**
     * Each heart's fill is picked at random from these entries, so adding or removing one only
     * changes the pick range.
     */
    private static final int[] COLORS = {0xFFFF5A7E, 0xFFFF9E2C, 0xFFB36BFF, 0xFF4FC3F7, 0xFF66D16B};
    private final Random random = new Random();
    /**
     * Holds each heart's animation set from start until its end listener fires; resetFavorLayout
     * relies on it to reach animations still in flight.
     */
    private final List<Animator> running = new ArrayList<Animator>();
    /**
     * The heart's side in pixels: 28 dp times the screen density, for example 56 px at density 2.
     */
    private int heartSize;

    public FavorLayout(Context context) {
        super(context);
        init();
    }

    public FavorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FavorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Every constructor calls this, so heartSize is set before addFavor can use it.
        heartSize = (int) (28 * getResources().getDisplayMetrics().density);
    }

    public void addFavor() {
        final ImageView heart = new ImageView(getContext());
        heart.setImageDrawable(newHeart());
        addView(heart, new LayoutParams(heartSize, heartSize));

        // The range is reduced by the heart's size so a heart whose left or top edge is anywhere
        // in it stays inside the layout. The floors of 1 and 2 keep the nextInt bounds, including
        // height / 2, at least 1 even before layout, when getWidth() is 0. Example: a 400 px wide
        // layout with a 56 px heart gives width 344.
        int width = Math.max(1, getWidth() - heartSize);
        int height = Math.max(2, getHeight() - heartSize);
        // The path starts at the bottom, horizontally centred in that range: x 172 for width 344.
        PointF start = new PointF(width / 2f, height);
        PointF end = new PointF(random.nextInt(width), 0);
        // The first control point lies in the lower half and the second in the upper half, so the
        // curve rises from start to end.
        PointF control1 = new PointF(random.nextInt(width), height / 2f + random.nextInt(height / 2));
        PointF control2 = new PointF(random.nextInt(width), random.nextInt(height / 2));
        // The heart is placed at the start before the pop-in, so it grows where the flight begins.
        heart.setX(start.x);
        heart.setY(start.y);

        AnimatorSet enter = new AnimatorSet();
        // The pop-in fades and scales the heart from 0.2 to full over 200 ms.
        enter.playTogether(ObjectAnimator.ofFloat(heart, View.ALPHA, 0.2f, 1f),
                ObjectAnimator.ofFloat(heart, View.SCALE_X, 0.2f, 1f),
                ObjectAnimator.ofFloat(heart, View.SCALE_Y, 0.2f, 1f));
        enter.setDuration(200);

        // The evaluator gets both control points and produces the PointF read in the update
        // listener for each frame between start and end.
        ValueAnimator path = ValueAnimator.ofObject(new BezierEvaluator(control1, control2), start, end);
        path.setDuration(3000);
        path.setInterpolator(new AccelerateDecelerateInterpolator());
        path.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                PointF point = (PointF) animation.getAnimatedValue();
                heart.setX(point.x);
                heart.setY(point.y);
                // The animated fraction already has the interpolator applied, so the fade keeps
                // pace with the eased motion: alpha starts at 1, where the pop-in left it, and
                // reaches 0 at the end point.
                heart.setAlpha(1f - animation.getAnimatedFraction());
            }
        });

        final AnimatorSet all = new AnimatorSet();
        // The flight starts only after the pop-in ends, so a heart lives about 3.2 s in total.
        all.playSequentially(enter, path);
        all.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // This runs both on normal completion and on cancel, so a cancelled heart is
                // removed too.
                running.remove(all);
                removeView(heart);
            }
        });
        running.add(all);
        all.start();
    }

    public void resetFavorLayout() {
        // The loop walks a copy because each cancel fires the end listener, which removes the set
        // from running while it is being iterated.
        for (Animator animator : new ArrayList<Animator>(running)) {
            animator.cancel();
        }
        running.clear();
        // The listeners have already removed the hearts; this also drops any other child views.
        removeAllViews();
    }

    private ShapeDrawable newHeart() {
        Path heart = new Path();
        heart.moveTo(12, 21);
        heart.cubicTo(5, 15, 1, 11, 1, 7);
        heart.cubicTo(1, 3.5f, 4, 1.5f, 6.5f, 1.5f);
        heart.cubicTo(9, 1.5f, 11, 3, 12, 5);
        heart.cubicTo(13, 3, 15, 1.5f, 17.5f, 1.5f);
        heart.cubicTo(20, 1.5f, 23, 3.5f, 23, 7);
        heart.cubicTo(23, 11, 19, 15, 12, 21);
        heart.close();
        // The heart is drawn in a 24 by 24 unit box, which the shape scales to the drawable's
        // bounds.
        ShapeDrawable drawable = new ShapeDrawable(new PathShape(heart, 24, 24));
        drawable.getPaint().setColor(COLORS[random.nextInt(COLORS.length)]);
        drawable.setIntrinsicWidth(heartSize);
        drawable.setIntrinsicHeight(heartSize);
        return drawable;
    }
}
