/*
 * Moves a float to the next step up (mapForward) or down (mapBackward) in a list of thresholds,
 * using fixed increments outside the list. The steps must be added in ascending order, because the
 * code never sorts or checks them. With no steps, both methods return the input unchanged.
 */
package com.dallator.util;

import java.util.ArrayList;

/**
 * Maps float values to discrete steps.
 */
public class FloatSteps implements FloatTransform {
	// the steps.
	private ArrayList steps = new ArrayList();
	// what to add to a float beyond the last step
	private float forwardStep = 1f;
	// what to subtract from a float below the first step
	private float backwardStep = 1f;

	public FloatSteps() {
		// empty
	}

	public void addStep(float step){
		steps.add( new Float(step) );
	}

	public float stepAt(int index){
		return ( (Float)steps.get( index ) ).floatValue();
	}

	public void clearSteps(){
		steps.clear();
	}

	public void setForwardStep(float value){
		forwardStep = value;
	}

	public float getForwardStep(){
		return forwardStep;
	}

	public void setBackwardStep(float value){
		backwardStep = value;
	}

	public float getBackwardStep(){
		return backwardStep;
	}

	@Override
	public float mapForward(float value) {
		int size = steps.size();
		if( size > 0 ){
			float firstStep = stepAt( 0 );
			float lastStep = stepAt( size - 1 );
			if( value < firstStep ){
				float ret = value + backwardStep;
				if( ret <= firstStep ){
					return ret;
				}
				return firstStep;
			}
			if( value >= lastStep ){
				return value + forwardStep;
			}
			for( int i = size - 2; i >= 0; i-- ){
				if( value >= stepAt( i ) ){
					return stepAt( i + 1 );
				}
			}
		}
		return value;
	}

	@Override
	public float mapBackward(float value) {
		int size = steps.size();
		if( size > 0 ){
			float firstStep = stepAt( 0 );
			float lastStep = stepAt( size - 1 );
			if( value > lastStep ){
				float ret = value - forwardStep;
				if( ret >= lastStep ){
					return ret;
				}
				return lastStep;
			}
			if( value <= firstStep ){
				return value - backwardStep;
			}
			for( int i = 1; i < size; i++ ){
				if( value <= stepAt( i ) ){
					return stepAt( i - 1 );
				}
			}
		}
		return value;
	}
}
