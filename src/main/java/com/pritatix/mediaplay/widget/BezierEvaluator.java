/*
 * Interpolates a PointF along a cubic Bezier curve from the start value to the end value, bent by
 * two fixed control points given at construction, for use as a TypeEvaluator in animations.
 */
package com.pritatix.mediaplay.widget;

import android.animation.TypeEvaluator;
import android.graphics.PointF;

public class BezierEvaluator implements TypeEvaluator<PointF> {
    private final PointF pointF1;

    private final PointF pointF2;

    public BezierEvaluator(PointF pointF1, PointF pointF2) {
        this.pointF1 = pointF1;
        this.pointF2 = pointF2;
    }

    @Override
    public PointF evaluate(float time, PointF startValue, PointF endValue) {
        float timeLeft = 1.0f - time;

        PointF point = new PointF();
        // These are the Bernstein weights. Time 0 returns the start point and time 1 returns the
        // end point; at time 0.5 the weights are 0.125, 0.375, 0.375 and 0.125, so the control
        // points pull the middle of the path.
        point.x = timeLeft * timeLeft * timeLeft * (startValue.x)
                + 3 * timeLeft * timeLeft * time * (pointF1.x)
                + 3 * timeLeft * time * time * (pointF2.x)
                + time * time * time * (endValue.x);
        point.y = timeLeft * timeLeft * timeLeft * (startValue.y)
                + 3 * timeLeft * timeLeft * time * (pointF1.y)
                + 3 * timeLeft * time * time * (pointF2.y)
                + time * time * time * (endValue.y);
        return point;
    }
}
