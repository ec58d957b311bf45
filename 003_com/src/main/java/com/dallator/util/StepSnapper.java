package com.dallator.util;

import java.util.ArrayList;

/**
 * Implements a snapper that snaps to its given steps. If a value does not
 * match exactly any of the steps, this snapper snaps to the next available
 * step value.
 */
@SuppressWarnings("unused")
public class StepSnapper implements Snapper {

    private ArrayList<Float> steps = new ArrayList<Float>();
    /**
     * Both upperStep and lowerStep default to 1.
     */
    private float upperStep = 1;
    private float lowerStep = 1;


    /**
     * Steps must be added in ascending order, because the first and last are taken as bounds and
     * the scans assume order.
     */
    public void addStep(float step) {
        steps.add(new Float(step));
    }

    public float getStep(int stepIndex) {
        return steps.get(stepIndex);
    }

    public void clearSteps() {
        steps.clear();
    }

    public void setUpperStep(float aStep) {
        upperStep = aStep;
    }

    public float getUpperStep() {
        return upperStep;
    }

    public void setLowerStep(float aStep) {
        lowerStep = aStep;
    }

    public float getLowerStep() {
        return lowerStep;
    }

    @Override
    public float snapUp(float x) {
        int numberOfSteps = steps.size();

        if (numberOfSteps > 0) {
            float firstStep = getStep(0);
            float lastStep = getStep(numberOfSteps - 1);

            // If x was below first step, snap upwards to first step
            if (x < firstStep) {
                // With steps {10,20,30} and lowerStep 1, x=5 gives 6 and x=9.5 gives 10.
                float newX = x + lowerStep;
                return (newX <= firstStep) ? newX : firstStep;
            }

            // If x is larger than or equal to the last step increase x by upperStep so it won't snap to previous value
            if (x >= lastStep) {
                return (x + upperStep);
            }

            // Go over steps and snap to the step following the highest step not above x

            for (int i = numberOfSteps - 2; i >= 0; i--) {
                if (x >= getStep(i)) {
                    return getStep(i + 1);
                }
            }
        }
        return x;
    }

    @Override
    public float snapDown(float x) {
        int numberOfSteps = steps.size();

        if (numberOfSteps > 0) {
            float firstStep = getStep(0);
            float lastStep = getStep(numberOfSteps - 1);

            // If x was larger than last step, snap downwards to last step
            if (x > lastStep) {
                // The mirror of snapUp. With steps {10,20,30} and upperStep 1, 35 gives 34 and
                // 30.5 gives 30.
                float newX = x - upperStep;

                return (newX >= lastStep) ? newX : lastStep;
            }

            // If x is below or equal the first step decrease x by lowerStep so it won't snap to previous value
            if (x <= firstStep) {
                return (x - lowerStep);
            }

            // For example, 25 gives 20 and 20 gives 10.
            for (int i = 1; i < numberOfSteps; i++) {
                if (x <= getStep(i)) {
                    return getStep(i - 1);
                }
            }
        }
        return x;
    }

}
